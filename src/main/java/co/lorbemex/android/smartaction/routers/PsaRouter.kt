/*
 * Sends the user on to a contact channel once a PSA step is done. The target is either the PSA
 * fragment covering every channel, or a direct call, chat or email through ChannelRouter.
 * routeChannel decides from the channel type and menu passed to it. routeSavedChannel reads the
 * channel, menu id, deflection type and email from shared preferences and branches the same way,
 * adding an email path. showPsaFragment does the fragment replacement that routeChannel uses.
 */
package co.lorbemex.android.smartaction.routers

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.FragmentTransaction
import co.lorbemex.android.R
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.channel.ChannelRouter
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.loadingstate.ChannelType
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.presentation.email.EmailFragment
import co.lorbemex.android.clean.presentation.psa.PsaFragment
import co.lorbemex.android.common.util.PsaUtil
import co.lorbemex.android.libs.logger.Logger

internal object PsaRouter {

    fun routeChannel(
        channelRouter: ChannelRouter,
        baseFragment: BaseFragment,
        isEveryChannel: Boolean,
        channelType: ChannelType,
        menu: Menu
    ) {
        // With isEveryChannel the choice is left to PsaFragment, built from the channel type and
        // menu id. Otherwise only call and chat trigger anything, and every other type does
        // nothing.
        if (isEveryChannel) {
            showPsaFragment(
                baseFragment,
                PsaFragment.newInstance(channelType, menu.id)
            )
        } else {
            when (channelType) {
                ChannelType.ChannelCall -> {
                    Logger.d("start instant call")
                    channelRouter.connectCall(menu.id, null)
                }
                ChannelType.ChannelChat -> channelRouter.openChatMenu(menu.id)
                else -> {}
            }
        }
    }

    fun routeSavedChannel(
        channelRouter: ChannelRouter,
        context: Context,
        isEveryChannel: Boolean,
        authority: String
    ) {
        val sharedPreferences = PsaUtil.getPreferences(context)
        // A missing value falls back to the name "ChannelNone". valueOf throws
        // IllegalArgumentException for any stored string that is not exactly a constant name.
        val channel = ChannelType.valueOf(
            sharedPreferences.getString("channel_selected", "ChannelNone")
                ?: "ChannelNone"
        )
        // The next three values come from the private preferences file
        // "co.lorbemex.android.preferences.psa.config". If menu_id was never stored it is
        // Integer.MIN_VALUE, and that value is passed unchanged to openChatMenu or connectCall.
        val menuId = context
            .getSharedPreferences("co.lorbemex.android.preferences.psa.config", Context.MODE_PRIVATE)
            .getInt("menu_id", Integer.MIN_VALUE)
        val deflectionType = context
            .getSharedPreferences("co.lorbemex.android.preferences.psa.config", Context.MODE_PRIVATE)
            .getString("deflection_type", null)
        val email = context
            .getSharedPreferences("co.lorbemex.android.preferences.psa.config", Context.MODE_PRIVATE)
            .getString("email", null)
        when (channel) {
            ChannelType.ChannelChat -> channelRouter.openChatMenu(menuId)
            ChannelType.ChannelCall -> channelRouter.connectCall(menuId, null)
            ChannelType.ChannelEmail -> {
                // The email path needs a stored, non-empty address; otherwise it returns without
                // routing or showing any message.
                if (email == null || email.isEmpty()) {
                    return
                }
                if (isEveryChannel) {
                    // The deflected event is sent before the fragment swap; deflectionType may be
                    // null here and is passed along as is.
                    channelRouter.sendDeflectedEvent(email, deflectionType)
                    // This needs channelRouter.fragment to be a BaseFragment; any other type makes
                    // the cast throw ClassCastException.
                    val baseFragment = channelRouter.fragment as BaseFragment
                    FragmentHelper.replaceFragment(
                        baseFragment,
                        EmailFragment.newInstance(email, deflectionType, false),
                        "EmailFragment"
                    )
                } else {
                    // Outside the every-channel flow, the email path only shares files under the
                    // given authority.
                    channelRouter.shareFiles(authority)
                }
            }
            else -> Toast.makeText(
                context,
                "Invalid channel selected and please try again",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Replaces the content of R.id.fragment_container with the PSA fragment. The transaction goes
     * on the back stack under the caller's tag, so Back returns to the calling fragment.
     */
    fun showPsaFragment(fragment: BaseFragment, psaFragment: PsaFragment) {
        // parentFragmentManager throws IllegalStateException for a fragment that is not attached
        // to a manager, so an unadded caller is skipped.
        if (!fragment.isAdded) {
            return
        }
        val parentFragmentManager = fragment.parentFragmentManager
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, psaFragment, "PSA Fragment")
            .addToBackStack(fragment.tag)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit()
    }

}
