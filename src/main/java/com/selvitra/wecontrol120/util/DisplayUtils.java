package com.selvitra.wecontrol120.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Screen measures, edit-text styling and the XP100 expansion configuration codes.
 */
public class DisplayUtils {

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenHeight(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static void styleEditText(MaterialEditText editText, String hint, int primaryColor, int accentColor) {
        editText.setHint(hint);
        editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
        editText.setFloatingLabelText(hint);
        editText.setBaseColor(primaryColor);
        editText.setPrimaryColor(accentColor);
    }

    // The thermostat seek bar counts whole degrees
    public static String formatTemperature(int progress) {
        return String.valueOf(progress);
    }

    // 8 binary characters (2 per analog input) to the 2 hex digits sent and stored
    public static String encodeConfig(String binary) {
        return String.format("%02X", Integer.parseInt(binary, 2));
    }

    // 2 hex digits back to 8 binary characters
    public static String decodeConfig(String hex) {
        String binary = Integer.toBinaryString(Integer.parseInt(hex.trim(), 16));
        while (binary.length() < 8) {
            binary = "0" + binary;
        }
        return binary;
    }
}
