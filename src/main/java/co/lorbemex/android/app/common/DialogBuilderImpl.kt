package co.lorbemex.android.app.common

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import co.lorbemex.android.R
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler

/**
 * Builds the SDK's dialogs: an optional title and message above the content layout or view (the
 * message in the content's description where it has one), in the base dialog container, sized by
 * [dialogWidth] x [dialogHeight] and placed by [gravity].
 */
class DialogBuilderImpl(dialogFragment: BaseDialogFragment, ujetStyle: UjetStyle) :
    DialogBuilder(dialogFragment, ujetStyle) {

    var gravity = Gravity.CENTER

    /**
     * Text colours of the title and of the message; -1 keeps the style's primary and secondary
     * text colours.
     */
    var activityPrimaryColor = -1
    var activitySecondaryColor = -1

    fun setContentResId(contentResId: Int): DialogBuilderImpl {
        this.contentResId = contentResId
        return this
    }

    fun setGravity(gravity: Int): DialogBuilderImpl {
        this.gravity = gravity
        return this
    }

    fun setDialogHeight(dialogHeight: Int): DialogBuilderImpl {
        this.dialogHeight = dialogHeight
        return this
    }

    fun setTitle(title: String?): DialogBuilderImpl {
        this.title = title
        return this
    }

    fun setMessage(message: String?): DialogBuilderImpl {
        this.message = message
        return this
    }

    override fun build(): Dialog {
        val cancelable = flags and FLAG_CANCELABLE != 0
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        title?.let {
            layout.addView(TextView(context).apply {
                text = it
                gravity = Gravity.CENTER
                UjetViewStyler.overrideTypeface(ujetStyle, this)
                UjetViewStyler.stylePrimaryText(ujetStyle, this)
                if (activityPrimaryColor != -1) setTextColor(activityPrimaryColor)
            })
        }
        val content = contentView ?: if (contentResId != 0) {
            LayoutInflater.from(context).inflate(contentResId, layout, false)
        } else {
            null
        }
        message?.let {
            // The message fills the content layout's description where it has one, so it shows
            // once, as the caller styles or refills that view.
            val description = content?.findViewById<TextView>(R.id.description)
            if (description != null) {
                description.text = it
            } else {
                layout.addView(TextView(context).apply {
                    text = it
                    gravity = Gravity.CENTER
                    UjetViewStyler.overrideTypeface(ujetStyle, this)
                    UjetViewStyler.styleSecondaryText(ujetStyle, this)
                    if (activitySecondaryColor != -1) setTextColor(activitySecondaryColor)
                })
            }
        }
        content?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            layout.addView(it)
        }
        container.addView(layout)
        dialog.setContentView(container)

        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(cancelable)
        // A cancelable dialog is cancelled by back as usual; any other one hands back to the
        // fragment.
        if (!cancelable) {
            dialog.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    dialogFragment.onBackPressed()
                    true
                } else {
                    keyCode == KeyEvent.KEYCODE_BACK
                }
            }
        }

        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(ujetStyle.dialogBackgroundColor))
            setLayout(dialogWidth, dialogHeight)
            setGravity(gravity)
        }
        return dialog
    }
}
