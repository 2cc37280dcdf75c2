/*
 * Serves as the view of the in-app IVR call. onCreate builds the presenter and a connectivity
 * dialog. onCreateDialog builds the styled dialog and caches the agent, avatar and menu-path
 * views. onResume and onDestroy have the presenter bind to and unbind from the call service.
 * Presenter callbacks write into the cached views only while the fragment is added, and
 * onDestroyView drops those references, so late updates do nothing. The closing paths finish the
 * hosting activity instead of only dismissing the dialog.
 */
package co.lorbemex.android.app.call.inappivr.incall

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.fragment.app.FragmentManager

import co.lorbemex.android.R
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilder
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.app.csat.UjetCsatActivity
import co.lorbemex.android.app.error.ConnectivityDialogFragment
import co.lorbemex.android.clean.domain.inappivrcall.usecase.GetInAppIvrCallArgs
import co.lorbemex.android.common.ui.CircleImageView
import co.lorbemex.android.commons.libs.graffiti.Graffiti
import co.lorbemex.android.commons.libs.graffiti.misc.GraffitiChaining
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.textview.AutoResizeTextView

internal class InAppIvrCallDialogFragment : BaseDialogFragment(), InAppIvrCallContract.View {
    /**
     * The presenter updates the view only while the dialog is attached.
     */
    override fun isActive(): Boolean = isAdded

    /**
     * Stays null when onCreate ran without an activity, so every use goes through a safe call.
     */
    private var presenter: InAppIvrCallPresenter? = null
    /**
     * These four views are set in onCreateDialog and cleared in onDestroyView, and every write to
     * them uses a safe call.
     */
    private var agentView: LinearLayout? = null
    private var avatarView: CircleImageView? = null
    private var agentNameView: AutoResizeTextView? = null
    private var menuPathView: AutoResizeTextView? = null
    /**
     * Built once in onCreate, then shown and hidden on parentFragmentManager through the
     * presenter's connectivity callbacks.
     */
    private var connectivityDialog: ConnectivityDialogFragment? = null
    /**
     * With no activity, only this dialog is dismissed; otherwise the whole activity goes to
     * ActivityHelper.finishTask.
     */
    fun onRetryConnection() {
        val activity = activity
        if (activity == null) {
            dismiss()
            return
        }

        ActivityHelper.finishTask(activity)
    }

    override fun closeActivity() {
        if (isAdded) {
            val activity = activity
            activity?.finish()
        }
    }

    /**
     * Builds a new CoBrowseUI on each call from the activity and the application-context
     * repository and API manager. Once detached it returns null, and the presenter hands that null
     * on.
     */
    override fun getCoBrowseUI(): CoBrowseUI? {
        val activity = activity ?: return null
        return CoBrowseUI(
            activity, Injection.provideLocalRepository(
                activity.applicationContext
            ), Injection.provideApiManager(activity.applicationContext), this
        )
    }

    override fun showConnectivityDialog() {
        if (activity == null || !isAdded) {
            // Skip if activity is destroyed.
            return
        }

        // The dialog is shown on the parent manager, so it is added next to this dialog rather
        // than as its child.
        connectivityDialog?.show(parentFragmentManager, "Connectivity Dialog Fragment")
    }

    override fun hideConnectivityDialog() {
        if (activity == null || !isAdded) {
            // Skip if activity is destroyed.
            return
        }

        connectivityDialog?.dismissSafely(parentFragmentManager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an activity nothing is built. The presenter stays null, and onResume and
        // onDestroy then skip the service bind and unbind.
        val activity = activity ?: return
        val biometricsVerification = BiometricsVerification(activity, this)
        presenter = InAppIvrCallPresenter(
            activity,
            biometricsVerification,
            LocalRepository.getInstance(
                activity, Configuration.getInstance()
            ),
            this,
            Injection.provideUseCaseHandler(),
            GetInAppIvrCallArgs(Injection.provideInAppIvrCallRepository(activity))
        )

        val errorText = getString(R.string.ujet_call_network_connection_lost)
        val errorButtonText = getString(R.string.ujet_common_ok)
        connectivityDialog = ConnectivityDialogFragment.newInstance(
            errorText, errorButtonText
        ).apply {
            // The callback dismisses through the same parent manager that showConnectivityDialog
            // showed the dialog on.
            onDismissCallback = {
                connectivityDialog?.dismissSafely(this@InAppIvrCallDialogFragment.parentFragmentManager)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = DialogBuilderImpl(this, ujetStyle)

        val context = context
        // The stored company name wins over the configured one. For example, a name of Shop gives
        // "[Shop] " followed by the support-call text; a null or empty name leaves only the plain
        // text.
        val title: String = if (context == null) {
            getString(R.string.ujet_ivr_call_support_call)
        } else {
            val localRepository = LocalRepository.getInstance(context, Configuration.getInstance())
            val company = localRepository.getCompany()
            val companyName: String? = if (company != null) {
                company.name
            } else {
                Configuration.getInstance().companyName
            }
            if (TextUtils.isEmpty(companyName)) {
                getString(R.string.ujet_ivr_call_support_call)
            } else {
                String.format(
                    "[%s] %s",
                    companyName,
                    getString(R.string.ujet_ivr_call_support_call)
                )
            }
        }
        builder.title = title
        builder.contentResId = R.layout.ujet_dialog_ivr_call
        builder.dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        builder.gravity = Gravity.CENTER
        val dialog = builder.setCancelable(true).build()

        // Views are looked up on the built dialog, which already holds the content layout set
        // through contentResId.
        agentView = dialog.findViewById(R.id.agent)
        agentNameView = agentView?.findViewById(R.id.agent_name)
        // Without the agent name view the rest of the layout is left unstyled
        val agentName = agentNameView ?: return dialog
        UjetViewStyler.styleSecondaryText(ujetStyle, agentName)
        val avatarContainerView = agentView?.findViewById<FrameLayout>(R.id.agent_avatar)
        avatarView = avatarContainerView?.findViewById(R.id.agent_avatar_image)
        // A default avatar from the style replaces the layout's background and image; loadAvatar
        // can later draw the agent's picture over it.
        if (ujetStyle.defaultAvatar != null) {
            avatarView?.background = null
            avatarView?.setImageResource(android.R.color.transparent)
            avatarView?.setImageDrawable(ujetStyle.defaultAvatar)
        }

        menuPathView = dialog.findViewById(R.id.menu_path)
        menuPathView?.let {
            UjetViewStyler.styleSecondaryText(ujetStyle, it)
        }

        return dialog
    }

    /**
     * Binding here and unbinding in onDestroy keeps the service connection while the dialer is in
     * front of this screen, so a call that ends meanwhile still closes it.
     */
    override fun onResume() {
        super.onResume()
        presenter?.connectToService()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.unbindFromService()
    }

    /**
     * Each setter returns early once the fragment is detached, and a missing cached view makes the
     * safe call skip the write.
     */
    override fun setAgentVisible(visible: Boolean) {
        if (!isAdded) return
        agentView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setMenuPath(path: String?) {
        if (!isAdded) return

        menuPathView?.text = path
    }

    override fun setAgentName(agentName: String?) {
        if (!isAdded) return

        agentNameView?.text = agentName
    }

    /**
     * finish only schedules the close, so the same activity can still start the CSAT screen right
     * after it.
     */
    override fun showCsat() {
        val activity = activity
        if (activity == null || !isAdded) {
            // Activity destroyed.
            return
        }
        activity.finish()
        UjetCsatActivity.start(activity)
    }

    /**
     * Called from onServiceConnected and again whenever the service asks through the presenter's
     * listener method.
     */
    override fun startBiometricsVerification(biometricsVerification: BiometricsVerification) {
        SmartActionManager.routeOngoingSmartAction(
            biometricsVerification,
            parentFragmentManager,
            false
        )
    }

    /**
     * into runs only when the avatar view exists, so with no view the picture is never placed.
     */
    override fun loadAvatar(url: String?) {
        if (!isAdded) return
        val chaining: GraffitiChaining = Graffiti.with(activity)
            .from(url)
        avatarView?.let {
            chaining.into(it)
        }
    }

    override fun provideFragmentManager(): FragmentManager {
        return parentFragmentManager
    }

    /**
     * Dropping the references frees the dialog's views while the fragment object lives on; later
     * presenter updates then hit nulls and change nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        agentView = null
        avatarView = null
        agentNameView = null
        menuPathView = null
    }

    companion object {
        private const val DEFAULT_VALUE = 0
    }
}
