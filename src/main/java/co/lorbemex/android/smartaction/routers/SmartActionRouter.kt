/*
 * Shows and dismisses smart-action UI. showSmartAction maps a SmartActionType to a dialog fragment
 * and tag and adds it to the given FragmentManager; VERIFICATION instead starts biometric
 * verification. It refuses when SmartActionManager reports that a media fragment is already
 * showing. clearSmartAction ends the host task for the dedicated activity and clears the ongoing
 * action from the local repository. toggleCoBrowse chooses the cobrowse prompt from the session
 * state, and showScreenshotConfirm opens the screenshot confirmation dialog.
 */
package co.lorbemex.android.smartaction.routers

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.entrypoints.cobrowse.Cobrowse
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import co.lorbemex.android.smartaction.ui.host.SmartActionActivity
import co.lorbemex.android.smartaction.ui.photo.selected.PhotoSelectedDialogFragment
import co.lorbemex.android.smartaction.ui.photo.source.PhotoSourceDialogFragment
import co.lorbemex.android.smartaction.ui.screenshot.confirm.ScreenshotConfirmDialogFragment
import co.lorbemex.android.smartaction.ui.screenshot.preview.ScreenshotPreviewDialogFragment
import co.lorbemex.android.smartaction.ui.text.TextRequestDialogFragment
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification
import co.lorbemex.android.smartaction.ui.video.preview.VideoPreviewDialogFragment
import co.lorbemex.android.smartaction.ui.video.source.VideoSourceDialogFragment

object SmartActionRouter {

    fun clearSmartAction(activity: FragmentActivity) {
        // The task is finished only for the dedicated SmartActionActivity, but the ongoing smart
        // action is cleared for any activity.
        if (activity is SmartActionActivity) {
            ActivityHelper.finishTask(activity)
        }
        SmartActionManager.localRepository.clearOngoingSmartAction()
    }

    fun showSmartAction(
        biometricsVerification: BiometricsVerification,
        fragmentManager: FragmentManager,
        type: SmartActionType,
        isConfirmed: Boolean
    ) {
        // This check runs before the accessibility flag is set, so a rejected call leaves
        // isPsaActionClicked unchanged.
        if (SmartActionManager.hasMediaFragmentShowing(fragmentManager)) {
            Logger.e("Already the smart action is showing")
            return
        }
        // The flag is set before the type is examined. It therefore stays true even when
        // VERIFICATION or an unsupported type returns without adding a fragment.
        AccessibilityUtil.isPsaActionClicked = true
        // The three photo types share the "PhotoSourceDialogFragment" tag and differ only in the
        // mode string given to newInstance. PHOTO uses the plain constructor with no mode.
        val (fragment, tag) = when (type) {
            SmartActionType.PHOTO -> Pair(
                PhotoSourceDialogFragment(),
                "PhotoSourceDialogFragment"
            )
            SmartActionType.TAKE_PHOTO -> Pair(
                PhotoSourceDialogFragment.newInstance("TAKE_PHOTO"),
                "PhotoSourceDialogFragment"
            )
            SmartActionType.SELECT_PHOTO_FROM_LIBRARY -> Pair(
                PhotoSourceDialogFragment.newInstance("SELECT_PHOTO_FROM_LIBRARY"),
                "PhotoSourceDialogFragment"
            )
            SmartActionType.PHOTO_CONFIRMATION -> Pair(
                PhotoSelectedDialogFragment(),
                "PhotoSelectedDialogFragment"
            )
            SmartActionType.SCREENSHOT_PREVIEW -> Pair(
                ScreenshotPreviewDialogFragment(),
                "ScreenshotPreviewDialogFragment"
            )
            // isConfirmed is read only for TEXT and ignored for every other type.
            SmartActionType.TEXT -> Pair(
                TextRequestDialogFragment.newInstance(isConfirmed),
                "TextRequestDialogFragment"
            )
            SmartActionType.VIDEO -> Pair(
                VideoSourceDialogFragment(),
                "VideoSourceDialogFragment"
            )
            SmartActionType.VIDEO_PREVIEW -> Pair(
                VideoPreviewDialogFragment(),
                "VideoPreviewDialogFragment"
            )
            // Verification does not use fragmentManager. A second request while
            // verificationInProgress is true only logs and returns, so verification is not
            // restarted.
            SmartActionType.VERIFICATION -> {
                if (biometricsVerification.verificationInProgress) {
                    Logger.e("Already the verify smart action is showing")
                    return
                }
                biometricsVerification.startVerification()
                return
            }
            else -> return // Skip unsupported types
        }
        // The fragment is added with a tag but no container, as the dialog fragments here are.
        // commit schedules the transaction rather than running it at once.
        fragmentManager.beginTransaction()
            .add(fragment, tag)
            .commit()
    }

    fun toggleCoBrowse(isConfirm: Boolean, coBrowseUI: CoBrowseUI) {
        // A confirmed toggle starts the agent action whatever the current cobrowse session state
        // is.
        if (isConfirm) {
            coBrowseUI.startAgentAction()
            return
        }
        val ui = coBrowseUI.coBrowseHandler.ui
        // Handle screen sharing
        when (Cobrowse.getSessionState()) {
            Cobrowse.State.ACTIVE -> ui.confirmStopCoBrowse()
            Cobrowse.State.INACTIVE -> ui.requestCoBrowseConfirmation()
            else -> {
                // Other states are ignored
            }
        }
    }

    /**
     * With a null fragmentManager the safe calls turn this into a no-op, and no dialog is shown.
     */
    fun showScreenshotConfirm(fragmentManager: FragmentManager?) {
        fragmentManager?.beginTransaction()?.add(
            ScreenshotConfirmDialogFragment(),
            "ScreenshotConfirmDialogFragment"
        )?.commit()
    }

}
