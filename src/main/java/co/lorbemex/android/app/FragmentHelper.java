package co.lorbemex.android.app;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.lorbemex.android.R;
import co.lorbemex.android.app.common.BaseFragment;

import java.util.List;

/**
 * Static helpers that move SDK fragments in and out of R.id.fragment_container.
 */
public final class FragmentHelper {

    /**
     * Verify if there is no SDK Fragment type behind the host Fragment or Activity.
     *
     * @param activity The host activity that the SDK Fragment is attached.
     *
     * @return {@code true} if there is no SDK Fragment behind, otherwise {@code false}.
     */
    public static boolean hasNoUjetFragments(AppCompatActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            String fragmentName = fragment.getClass().getName();

            // Any class under the co.lorbemex.android. package counts, including subpackages. An empty
            // fragment list returns true.
            if (fragmentName.startsWith("co.lorbemex.android.")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Replaces the current Fragment by a specific Fragment.
     *
     * @param from The current Fragment.
     * @param to The target Fragment that will be shown.
     * @param tag An optional tag name for the fragment, to later retrieve the
     * fragment with {@link FragmentManager#findFragmentByTag(String)}.
     * Value could be {@code null}.
     */
    public static void replaceFragment(BaseFragment from, BaseFragment to, String tag) {
        FragmentManager fragmentManager = from.getFragmentManager();
        // A detached fragment returns without starting a transaction, so the target fragment is
        // never shown.
        if (!from.isAdded() || fragmentManager == null) {
            return;
        }

        // The back stack entry is named after the outgoing fragment's tag, so popping by that name
        // returns to it.
        fragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, to, tag)
            .addToBackStack(from.getTag())
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit();
    }

    /**
     * Shows a specific Fragment on the Activity. The specific Fragment will be added onto the
     * Activity with the fragment container view, unless a Fragment with the same tag already exists.
     *
     * @param activity The host Activity that the new Fragment will be added.
     * @param to The target Fragment that will be shown on the host Activity.
     * @param tag An optional tag name for the fragment, to later retrieve the
     * fragment with {@link FragmentManager#findFragmentByTag(String)}.
     * Value could be {@code null}.
     */
    public static void showFragment(AppCompatActivity activity, BaseFragment to, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // When a fragment with this tag already exists, nothing is removed and nothing is added.
        if (fm.findFragmentByTag(tag) != null) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        List<Fragment> fragments = fm.getFragments();
        // Each SDK fragment found here is removed in the first transaction.
        for (Fragment fragment : fragments) {
            String fragmentName = fragment.getClass().getName();

            if (fragmentName.startsWith("co.lorbemex.android.")) {
                ft.remove(fragment);
            }
        }

        // Both transactions run only while the state is not saved. Otherwise nothing is committed
        // and the target fragment is not added.
        if (!fm.isStateSaved()) {
            ft.commit();

            // This is a second transaction, started after the first commit. Its back stack entry has
            // no name.
            fm.beginTransaction()
                .replace(R.id.fragment_container, to, tag)
                .addToBackStack(null)
                .commit();
        }
    }

    /**
     * Replaces the current Fragment by a specific Fragment and pops all BackStack entries.
     * This is helpful when a specific Fragment wants to be the first screen which
     * will launch other Fragments or Activities.
     *
     * @param from The current Fragment.
     * @param to The target Fragment that will be shown.
     * @param tag An optional tag name for the fragment, to later retrieve the
     * fragment with {@link FragmentManager#findFragmentByTag(String)}.
     * Value could be {@code null}.
     */
    public static void replaceFragmentClearingBackStack(BaseFragment from, BaseFragment to, String tag) {
        FragmentManager fragmentManager = from.getFragmentManager();
        if (!from.isAdded() || fragmentManager == null) {
            return;
        }

        // With an empty back stack there is no entry 0 to read, so this step is skipped.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Unlike replaceFragment, the new entry is added without a name.
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_container, to, tag)
            .addToBackStack(null)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit();
    }
}
