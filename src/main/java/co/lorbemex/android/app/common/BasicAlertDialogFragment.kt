package co.lorbemex.android.app.common

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Does nothing if a fragment with this tag is already in the manager.
 */
fun DialogFragment.showUniqueNow(
    manager: FragmentManager,
    tag: String?
) {
    val existingFragment = manager.findFragmentByTag(tag)

    if (existingFragment != null) {
        return
    }

    showNow(manager, tag)
}
