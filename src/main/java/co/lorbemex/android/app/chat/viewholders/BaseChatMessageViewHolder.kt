/*
 * Base RecyclerView holder for chat rows that keeps the chat adapter interactor, the shared
 * Configuration instance and three pixel sizes read from resources when the holder is built.
 * Subclasses read those sizes through getDimension instead of querying resources on each bind. The
 * companion helpers inflate a row layout against its parent without attaching it, because
 * RecyclerView attaches rows itself.
 */
package co.lorbemex.android.app.chat.viewholders

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.ui.UiResourceIds as R

internal abstract class BaseChatMessageViewHolder(
    @JvmField val adapter: ChatAdapterInteractor,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    @JvmField
    val configuration: Configuration = Configuration.getInstance()

    /**
     * Resolved once per holder from the item view's resources, keyed by the same dimension
     * resource id that produced each pixel value.
     */
    @JvmField
    val dimensions: Map<Int, Int> = mapOf(
        R.dimen.ujet_chat_message_avatar_size_half to
                itemView.context.resources.getDimensionPixelSize(R.dimen.ujet_chat_message_avatar_size_half),
        R.dimen.ujet_chat_message_padding to
                itemView.context.resources.getDimensionPixelSize(R.dimen.ujet_chat_message_padding),
        R.dimen.ujet_chat_corner_radius to
                itemView.context.resources.getDimensionPixelSize(R.dimen.ujet_chat_corner_radius)
    )

    /**
     * Only the three cached ids resolve; any other resource id returns 0 rather than being looked
     * up.
     */
    fun getDimension(resId: Int): Int = dimensions[resId] ?: 0

    fun getConfiguration(): Configuration = configuration

    companion object {
        /**
         * Passing the parent lets its layout params apply to the row, while attachToRoot false
         * leaves adding the view to RecyclerView.
         */
        fun inflate(context: Context, parent: ViewGroup, @LayoutRes resId: Int): View =
            LayoutInflater.from(context).inflate(resId, parent, false)

        fun inflate(activity: Activity, parent: ViewGroup, @LayoutRes resId: Int): View =
            activity.layoutInflater.inflate(resId, parent, false)
    }

}
