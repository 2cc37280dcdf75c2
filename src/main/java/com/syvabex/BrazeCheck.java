/*
 * Reports true only when the device runs Android 10 (API level 29, Q) or newer.
 */
package com.syvabex;

import android.os.Build;

public class BrazeCheck {

    public static boolean isEnabled(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
