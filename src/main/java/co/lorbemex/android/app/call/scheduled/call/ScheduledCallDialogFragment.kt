/*
 * Shows a non-cancelable dialog for a pending scheduled call and serves as the view that
 * ScheduledCallPresenter drives. The description starts as loading text and both buttons start
 * hidden. On each resume the presenter checks the call, then either fills in the schedule text and
 * reveals the buttons, or reports the call as connected or cleared. The fragment passes both of
 * those reports to the host activity through OnScheduledCallListener, so the host must implement
 * it. While the fragment is resumed, a local "connect_call" broadcast for the stored scheduled
 * call finishes the host.
 */
package co.lorbemex.android.app.call.scheduled.call

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.lorbemex.android.R
import co.lorbemex.android.activity.incomingcall.UjetScheduleTimePickerActivity
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilder
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.common.util.RecordingPermissionUtils
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.constant.CallType
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

import kotlin.math.max

/**
 * Fragment to handle scheduled calls
 */
class ScheduledCallDialogFragment : BaseDialogFragment(), ScheduledCallContract.View {
  /**
   * The presenter updates the view only while the dialog is attached.
   */
  override fun isActive(): Boolean = isAdded

  companion object {
    /**
     * Fallback for a missing callId extra in the broadcast, so such a broadcast matches only a
     * stored call whose id equals 0.
     */
    const val DEFAULT_VALUE = 0

    /**
     * Gives both buttons the taller of their two heights: 48 and 72 pixels become 72 for both. A
     * missing button counts as 60 in the comparison.
     */
    private fun adjustButtonHeights(fragment: ScheduledCallDialogFragment) {
      val defaultButtonHeight = 60
      val negativeButtonHeight = fragment.negativeButton?.height ?: defaultButtonHeight
      val positiveButtonHeight = fragment.positiveButton?.height ?: defaultButtonHeight
      val buttonHeight = max(negativeButtonHeight, positiveButtonHeight)

      fragment.negativeButton?.layoutParams?.height = buttonHeight
      fragment.positiveButton?.layoutParams?.height = buttonHeight
    }

    /**
     * While the dialog is attached, this reveals the buttons and requests recording permission. It
     * asks the presenter to cancel even when the dialog is detached, and the presenter ignores
     * repeated cancels.
     */
    private fun onNegativeClick(fragment: ScheduledCallDialogFragment, @Suppress("UNUSED_PARAMETER") view: View?) {
      fragment.presenter?.let {
        if (it.view.isActive) {
          it.view.showButtons()
          it.view.requestRecordingPermission()
        }
        it.cancelCall()
      }
    }

    /**
     * Accepts the schedule by finishing the host activity and leaves the stored call untouched.
     */
    private fun onPositiveClick(fragment: ScheduledCallDialogFragment, @Suppress("UNUSED_PARAMETER") view: View?) {
      fragment.presenter?.let {
        if (it.view.isActive) {
          it.view.finish()
        }
      }
    }
  }

  /**
   * Stays null when onCreate has no context; then the resume check and both click handlers do
   * nothing.
   */
  private var presenter: ScheduledCallPresenter? = null

  private var listener: OnScheduledCallListener? = null

  private var negativeButton: FancyButton? = null

  private var positiveButton: FancyButton? = null

  private var descriptionView: TextView? = null

  /**
   * Finishes the host only when the broadcast's callType is Scheduled, its callId equals the
   * stored call's id, and the dialog is still added. With no stored call the id is null, so
   * nothing matches.
   */
  private val callReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (CallType.fromValue(intent.getStringExtra("callType")) == CallType.Scheduled
          && intent.getIntExtra("callId", DEFAULT_VALUE) == presenter?.localRepository?.getCall()?.id
          && presenter?.view?.isActive == true) {
        presenter?.view?.finish()
      }
    }
  }

  override fun requestRecordingPermission() {
    // Runs only while attached, and passes the application context rather than the activity.
    if (isAdded) {
      activity?.applicationContext?.let { RecordingPermissionUtils.requestRecordingPermission(it) }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val context = getContext() ?: return

    val localRepository = LocalRepository.getInstance(context, Configuration.getInstance())
    presenter = ScheduledCallPresenter(context, this, localRepository, apiManager)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = DialogBuilderImpl(this, ujetStyle)
    builder.contentResId = R.layout.ujet_dialog_scheduled_call
    builder.title = builder.context.resources.getString(R.string.ujet_scheduled_call_confirm_title)
    builder.dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    builder.gravity = Gravity.CENTER
    // Requests a non-cancelable dialog, so the user leaves through a button or when the host
    // finishes.
    val dialog = builder.setCancelable(false)
        .build()

    descriptionView = dialog.findViewById<TextView?>(R.id.schedule_description)?.apply {
      UjetViewStyler.styleSecondaryText(ujetStyle, this)
      UjetViewStyler.overrideTypeface(ujetStyle, this)
      // This loading text stays until the presenter supplies the schedule through showTimeText.
      text = activity?.getString(R.string.ujet_common_loading)
      gravity = Gravity.CENTER
    }

    negativeButton = dialog.findViewById<FancyButton>(R.id.buttonNagative)?.apply {
      // Hidden until showButtons, so the user cannot act before the call state is known.
      visibility = View.INVISIBLE
      UjetViewStyler.styleInvertedButton(ujetStyle, this)
      setOnClickListener { onNegativeClick(this@ScheduledCallDialogFragment, it) }
    }

    positiveButton = dialog.findViewById<FancyButton>(R.id.buttonPositive)?.apply {
      visibility = View.INVISIBLE
      UjetViewStyler.stylePrimaryButton(ujetStyle, this)
      setOnClickListener { onPositiveClick(this@ScheduledCallDialogFragment, it) }
    }

    // Posted so it runs after layout, when the buttons have measured heights; inside the lambda,
    // this is the fragment.
    negativeButton?.post { adjustButtonHeights(this) }
    return dialog
  }

  override fun onResume() {
    super.onResume()
    // Runs the availability check on every resume, so coming back to the dialog refreshes the call
    // state.
    presenter?.checkCallAvailability()
    activity?.let {
      // Registered here and unregistered in onPause, so broadcasts are handled only while the
      // fragment is resumed.
      LocalBroadcastManager.getInstance(it).registerReceiver(callReceiver, IntentFilter("connect_call"))
    } ?: return
  }

  override fun showButtons() {
    negativeButton?.visibility = View.VISIBLE
    positiveButton?.visibility = View.VISIBLE
  }

  override fun openTimePicker() {
    // Needs a UjetBaseActivity host and does nothing otherwise. The current task is finished
    // before the picker starts.
    val baseActivity = activity as? UjetBaseActivity ?: return
    ActivityHelper.finishTask(baseActivity)
    UjetScheduleTimePickerActivity.start(baseActivity, null)
  }

  /**
   * A connected call takes the same route as a cleared one: the host finishes and restarts its
   * main flow.
   */
  override fun onCallConnected() {
    listener?.onCallCleared()
  }

  override fun onCallCleared() {
    listener?.onCallCleared()
  }

  override fun close() {
    if (activity != null) {
      activity?.finish()
    } else {
      dismiss()
    }
  }

  override fun finish() {
    if (activity != null) {
      activity?.finish()
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    try {
      // Fails fast with a clearer message when the host does not implement the callback.
      listener = activity as OnScheduledCallListener
    } catch (e: ClassCastException) {
      throw ClassCastException("$activity should implement OnScheduledCallListener")
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Views are released with the view hierarchy. Later presenter updates reach them through
    // null-safe calls and change nothing.
    negativeButton = null
    positiveButton = null
    descriptionView = null
  }

  override fun onPause() {
    activity?.let {
      LocalBroadcastManager.getInstance(it).unregisterReceiver(callReceiver)
    }
    super.onPause()
  }

  override fun showTimeText(timeString: String) {

    // The text is parsed as HTML, and the centered gravity used for the loading text is reset.
    descriptionView?.text = HtmlCompat.fromHtml(timeString, HtmlCompat.FROM_HTML_MODE_LEGACY)
    descriptionView?.gravity = Gravity.NO_GRAVITY
  }

  /**
   * Interface definition for a callback to notify call cleared
   */
  interface OnScheduledCallListener {
    fun onCallCleared()
  }
}
