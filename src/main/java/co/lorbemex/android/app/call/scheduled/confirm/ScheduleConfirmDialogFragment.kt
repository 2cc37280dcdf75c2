/*
 * Shows a non-cancelable styled dialog confirming a scheduled call, with the scheduled time in
 * bold in its description. onCreate builds the presenter from the shared LocalRepository. onResume
 * asks it for the time, and it calls back into this fragment through the contract's View methods.
 * The next button finishes the host activity and then lets the presenter choose between a survey
 * and a CSAT screen. finish, closeActivity, openSurvey and openCsat do nothing once the fragment
 * is no longer added.
 */
package co.lorbemex.android.app.call.scheduled.confirm

import androidx.core.text.HtmlCompat

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import co.lorbemex.android.R
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.app.csat.UjetCsatActivity
import co.lorbemex.android.app.survey.UjetSurveyActivity
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.common.util.TimeUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

import java.util.Date

class ScheduleConfirmDialogFragment : BaseDialogFragment(), ScheduleConfirmContract.View {
    /**
     * The presenter updates the view only while the dialog is attached.
     */
    override fun isActive(): Boolean = isAdded

    /**
     * Stays null if onCreate ran without an activity, so every use goes through a safe call.
     */
    private var presenter: ScheduleConfirmPresenter? = null
    /**
     * Set in onCreateDialog and cleared in onDestroyView; while it is null, showScheduledTime
     * updates nothing.
     */
    private var descriptionView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no host activity, no presenter is created and the dialog never loads a time.
        val context: Context = activity ?: return

        val repository =
            LocalRepository.getInstance(
                context,
                Configuration.getInstance()
            )

        presenter = ScheduleConfirmPresenter(repository, this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction

        val builder = DialogBuilderImpl(this, ujetStyle)
            .setContentResId(R.layout.ujet_dialog_schedule_confirm)
            .setTitle(resources.getString(R.string.ujet_scheduled_call_confirm_title))
            .setMessage(resources.getString(R.string.ujet_scheduled_call_confirm_content))
            .setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setGravity(Gravity.CENTER)
            .setCancelable(false)
            .build()

        descriptionView = builder.findViewById<TextView>(R.id.description)?.apply {
            setTextColor(ujetStyle.colorText)
            setTypeface(ujetStyle.typeFace, Typeface.BOLD)
        }

        val iconView = builder.findViewById<ImageView>(R.id.icon)
        iconView.setImageResource(R.drawable.ujet_ic_check)
        iconView.setColorFilter(ujetStyle.colorPrimary)

        val nextButton: FancyButton = builder.findViewById(R.id.next_button)
        UjetViewStyler.stylePrimaryButton(ujetStyle, nextButton)

        // The activity is finished before the rating check, so a survey or CSAT screen chosen by
        // the presenter is started after this screen is on its way out.
        nextButton.setOnClickListener {
            val presenter = this.presenter

            presenter?.let {
                // view.isActive is isAdded, so taps arriving after the fragment is removed are
                // ignored.
                if (it.view.isActive) {
                    it.view.finish()
                    it.checkRatePrompt()
                }
            }
        }

        return builder
    }

    override fun onDestroyView() {
        super.onDestroyView()

        descriptionView = null
    }

    /**
     * Loading here, after onCreateDialog has set descriptionView, lets the text be filled each
     * time the dialog returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        presenter?.loadScheduledTime()
    }

    /**
     * Closes the host activity, then runs the same rating check as the next button.
     */
    override fun onScheduleDismissed() {
        closeActivity()
        presenter?.view?.closeActivity()
        presenter?.checkRatePrompt()
    }

    override fun showScheduledTime(date: Date) {
        val context: Context = activity ?: return

        val time = TimeUtil.formatTime(date, LocaleUtil.getCurrentLocale(context))

        // The formatted time fills the string's placeholder; the result is rendered as HTML below.
        val text = getString(R.string.ujet_scheduled_call_confirm_content, time)

        descriptionView?.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // The content string ends with the bold time placeholder; strip it and append the plain time
        descriptionView?.contentDescription = getString(R.string.ujet_scheduled_call_confirm_content).removeSuffix(" <b>%s</b>") + " " + time
    }

    override fun finish() {
        if(!isAdded) return

        activity?.finish()
    }

    override fun closeActivity() {
        if(!isAdded) return

        activity?.finish()
    }

    override fun openSurvey() {
        // The activity is captured first so the same instance is passed to finishTask and to
        // start.
        val context: FragmentActivity = activity ?: return
        if(!isAdded) return

        ActivityHelper.finishTask(context)
        UjetSurveyActivity.start(context)
    }

    override fun openCsat() {
        val context: FragmentActivity = activity ?: return
        if(!isAdded) return

        ActivityHelper.finishTask(context)
        UjetCsatActivity.start(context)
    }

    companion object {
    }
}
