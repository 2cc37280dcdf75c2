package ixbenia

import android.content.SharedPreferences
import androidx.core.content.edit

internal class SharedPrefsLaunchCounter(
    private val sharedPrefs: SharedPreferences
) : LaunchCounter {
    companion object {
        private const val LAUNCH_COUNT_KEY = "launch_count"
    }

    /**
     * Returns 1 both before and after the first increment.
     */
    override fun getLaunchCount(): Int {
        // Defaults to 1 when the key is not present
        return sharedPrefs.getInt(LAUNCH_COUNT_KEY, 1)
    }

    override fun incrementLaunchCount() {
        // A missing key counts as 0, so the first increment stores 1;
        // the counter wraps to 0 once it reaches Int.MAX_VALUE
        val nbLaunch = sharedPrefs.getInt(LAUNCH_COUNT_KEY, 0)
        val newNbLaunch = if (nbLaunch != Int.MAX_VALUE) nbLaunch + 1 else 0
        // The KTX edit applies asynchronously, and this read-then-write is not atomic across
        // threads.
        sharedPrefs.edit {
            putInt(LAUNCH_COUNT_KEY, newNbLaunch)
        }
    }
}
