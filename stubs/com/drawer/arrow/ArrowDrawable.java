/*
 * Stand-in for the drawer-arrow drawable of a library that no registry serves: appcompat's
 * DrawerArrowDrawable with the overridable RTL hook that the screens implement.
 */
package com.drawer.arrow;

import android.content.Context;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

public class ArrowDrawable extends DrawerArrowDrawable {

    public ArrowDrawable(Context context) {
        super(context);
        setDirection(isLayoutRtl() ? ARROW_DIRECTION_RIGHT : ARROW_DIRECTION_LEFT);
    }

    public boolean isLayoutRtl() {
        return false;
    }
}
