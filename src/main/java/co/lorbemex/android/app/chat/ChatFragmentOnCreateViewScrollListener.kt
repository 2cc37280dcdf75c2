/*
 * Shows or hides the fragment's banner from the scroll direction: scrolling down hides it, and
 * reaching the top shows it again.
 */
package co.lorbemex.android.app.chat

import androidx.recyclerview.widget.RecyclerView

internal class ChatFragmentOnCreateViewScrollListener(
    private val fragment: ChatFragment
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (dy > 0) {
            fragment.bannerVisible = false
        } else {
            // canScrollVertically(-1) is false only at the very top, and reaching the top also
            // clears historyRequested.
            if (!recyclerView.canScrollVertically(-1)) {
                fragment.bannerVisible = true
                if (fragment.historyRequested) {
                    fragment.historyRequested = false
                }
            }
        }
    }
}
