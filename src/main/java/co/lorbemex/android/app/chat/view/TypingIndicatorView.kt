/*
 * Shows the chat typing indicator, a bubble with a pointer triangle and three dots, colored from
 * UjetStyle once at construction.
 */
package co.lorbemex.android.app.chat.view

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.common.ui.TriangleView
import co.lorbemex.android.ui.style.UjetStyle

@SuppressLint("ViewConstructor")
class TypingIndicatorView(context: FragmentActivity, ujetStyle: UjetStyle) : LinearLayout(context) {

    init {
        inflate(context, R.layout.ujet_view_chat_typing_indicator, this)
        isFocusable = false

        // The background and the triangle share the footer background color so they read as a
        // single bubble shape.
        findViewById<LinearLayout>(R.id.typing_indicator_background).setBackgroundColor(ujetStyle.chatFooterBackgroundColor)
        findViewById<TriangleView>(R.id.triangle_view).setColor(ujetStyle.chatFooterBackgroundColor)

        // All three dots get the same tint; SRC_IN keeps each dot's shape from its alpha and
        // replaces its colors.
        findViewById<ImageView>(R.id.circle_image_view_1).setColorFilter(ujetStyle.chatTypingIndicatorColor, PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.circle_image_view_2).setColorFilter(ujetStyle.chatTypingIndicatorColor, PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.circle_image_view_3).setColorFilter(ujetStyle.chatTypingIndicatorColor, PorterDuff.Mode.SRC_IN)
    }
}
