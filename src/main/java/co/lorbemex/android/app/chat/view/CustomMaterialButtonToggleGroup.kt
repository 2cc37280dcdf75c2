/*
 * Makes the corners of every visible button in a Material toggle group use one radius taken from
 * the chat system-message button style in Configuration. The configuration is read on each measure
 * pass, and the children are reshaped after the parent's own measuring, so these corner sizes are
 * the last ones applied in that pass.
 */
package co.lorbemex.android.app.chat.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.ui.util.DesignUtil
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

@SuppressLint("RestrictedApi")
class CustomMaterialButtonToggleGroup : MaterialButtonToggleGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val stylesOptions = Configuration.getInstance().stylesOptions
        val buttonStyle = stylesOptions?.chatStyles?.systemMessages?.buttonStyle
        val context = context

        val radius = buttonStyle?.cornerRadius
        // With no radius configured the children keep the shapes the group gave them.
        if (radius != null) {
            val cornerSize = DesignUtil.dpToPx(context, radius.toFloat())
            for (i in 0 until childCount) {
                // Every child must be a MaterialButton; any other view type fails this cast.
                val child = getChildAt(i) as MaterialButton
                if (child.visibility != GONE) {
                    child.shapeAppearanceModel = child.shapeAppearanceModel.toBuilder()
                        .setTopLeftCornerSize(cornerSize)
                        .setTopRightCornerSize(cornerSize)
                        .setBottomRightCornerSize(cornerSize)
                        .setBottomLeftCornerSize(cornerSize)
                        .build()
                }
            }
        }
    }
}
