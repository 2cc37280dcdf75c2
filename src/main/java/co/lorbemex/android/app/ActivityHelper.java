package co.lorbemex.android.app;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;

/**
 * A helper class to deal with activity.
 */
public final class ActivityHelper {

    /**
     * Finishes the activity and removes its task from the recent app list.
     */
    public static void finishTask(Activity activity) {
        // The task is removed from the recents list as well, so the user cannot return to it from
        // the overview screen.
        activity.finishAndRemoveTask();
    }

    /**
     * Sets the color of the status bar.
     *
     * @param activity The target Activity that the color will be set.
     * @param statusBarColor The ARGB color to be set. Use {@link android.graphics.Color#TRANSPARENT} if you want to set it transparent.
     */
    public static void setStatusBar(Activity activity, @ColorInt int statusBarColor) {
        Window window = activity.getWindow();
        window.setStatusBarColor(statusBarColor);
    }

    /**
     * Lets the activity show over the lock screen and turn the screen on.
     *
     * @param activity The target Activity that can show over lockscreen.
     */
    public static void configureLockScreen(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // Starting from O_MR1 (API Level 27), the equivalent Activity methods are called as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }
    }
}
