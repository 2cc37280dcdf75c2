/*
 * Reads the communication type and smart action from its arguments, creates a SmartActionPresenter
 * for itself, and opens the verification step at once when a smart action is present.
 * showVerification builds a BiometricsVerification bound to the host activity. It then lets
 * SmartActionRouter show the step for the given type in the parent FragmentManager, flagging chat
 * communications. The home menu item closes the host activity.
 */
package co.lorbemex.android.smartaction.ui.host

import android.os.Bundle
import android.view.MenuItem
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.smartaction.SmartAction
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.routers.SmartActionRouter
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification

class SmartActionFragment : BaseFragment(), SmartActionContract.View {
    private var smartAction : SmartAction? = null
    private var communicationType : CommunicationType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // SmartActionActivity writes the arguments under these same keys.
            communicationType = args.getSerializable("comm_type") as CommunicationType
            smartAction = args.getSerializable("smart_action") as SmartAction
        }
        // The presenter is created with this view, but no reference to it is kept here.
        SmartActionPresenter(this, communicationType, smartAction)

        if (smartAction != null) {
            showVerification(smartAction!!.getType(), communicationType == CommunicationType.Chat)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> activity?.finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun showVerification(type: SmartActionType, isChat: Boolean) {
        // Skipped when the fragment is detached, because the activity!! below needs a host.
        if (!isAdded || activity == null) {
            return
        }
        val verification =  BiometricsVerification(activity!!, this)
        val fragmentManager = parentFragmentManager
        SmartActionRouter.showSmartAction(verification, fragmentManager, type, isChat)
    }
}
