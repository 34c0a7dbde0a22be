/*
 * Stand-in for the drawer toggle of a library that no registry serves: appcompat's
 * ActionBarDrawerToggle driving the given ArrowDrawable.
 */
package com.drawer.arrow;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;

public class DrawerToggle extends ActionBarDrawerToggle {

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, ArrowDrawable arrowDrawable,
                        int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        setDrawerArrowDrawable(arrowDrawable);
    }
}
