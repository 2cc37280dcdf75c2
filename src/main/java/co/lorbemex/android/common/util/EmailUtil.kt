/*
 * Builds HTML email bodies and opens an email chooser. sendEmail pairs a mailto selector with an
 * ACTION_SEND intent that carries both a styled text version and a raw HTML version of the
 * standard support body.
 */
package co.lorbemex.android.common.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Spanned

import androidx.core.text.HtmlCompat

import co.lorbemex.android.R
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.smartaction.manager.SmartActionManager

object EmailUtil {
    fun buildEmailBody(context: Activity): String {
        // The template receives, in order, the app version, an HTML line break, "Android ", the OS
        // release and the manufacturer; three line breaks are then put in front of the result.
        val messageBody = context.getString(
                R.string.ujet_email_message_template,
                Configuration.instance.appVersion,
                "<br/>",
                "Android ",
                Build.VERSION.RELEASE,
                Build.MANUFACTURER
        )
        return "<br/><br/><br/>$messageBody"
    }

    fun buildPsaEmailBody(context: Activity): String {
        // The smart action text input comes first, then a dashed separator, then the verified or
        // unverified message chosen by the verification flag.
        val note = SmartActionManager.getTextInput()
        var body = "$note<br/> <br/> ------- <br/>"
        body += context.getString(
                if (SmartActionManager.isVerificationEnabled())
                    R.string.ujet_psa_email_message_verified
                else
                    R.string.ujet_psa_email_message_unverified)

        return body
    }

    fun htmlToSpanned(messageBody: String): Spanned {
        return HtmlCompat.fromHtml(messageBody, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    fun sendEmail(context: Activity, to: String, subject: String) {
        // The subject is URI-encoded into the mailto query, so "Help me" becomes "Help%20me".
        val uri = Uri.Builder()
                .scheme("mailto")
                .encodedOpaquePart("$to?subject=" + Uri.encode(subject))
                .build()

        val send = Intent(Intent.ACTION_SEND)
        send.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        send.putExtra(Intent.EXTRA_TEXT, htmlToSpanned(buildEmailBody(context)))
        send.putExtra(Intent.EXTRA_HTML_TEXT, buildEmailBody(context))
        if (subject.isNotEmpty()) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject)
        }

        // The mailto ACTION_SENDTO selector limits which apps resolve the intent, while the extras
        // travel on the ACTION_SEND intent.
        send.selector = Intent(Intent.ACTION_SENDTO, uri)
        context.startActivity(Intent.createChooser(send, context.getString(R.string.ujet_email_send_to)))
    }
}
