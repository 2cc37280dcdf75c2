/*
 * Maps each smart action push event to the in-session action of the matching kind, carrying over
 * the event's communicationType. JvmName fixes the generated class name that Java callers use for
 * this extension as a static method.
 */
@file:JvmName("SmartActionManagerKt")

package co.lorbemex.android.smartaction.manager

import co.lorbemex.android.smartaction.CobrowseSmartActionPushEvent
import co.lorbemex.android.smartaction.InSessionSmartAction
import co.lorbemex.android.smartaction.PhotoSmartActionPushEvent
import co.lorbemex.android.smartaction.ScreenshotSmartActionPushEvent
import co.lorbemex.android.smartaction.SmartActionPushEvent
import co.lorbemex.android.smartaction.TextSmartActionPushEvent
import co.lorbemex.android.smartaction.VerificationSmartActionPushEvent
import co.lorbemex.android.smartaction.VideoSmartActionPushEvent
import co.lorbemex.android.smartaction.insession.CobrowseSmartAction
import co.lorbemex.android.smartaction.insession.PhotoSmartAction
import co.lorbemex.android.smartaction.insession.ScreenshotSmartAction
import co.lorbemex.android.smartaction.insession.TextSmartAction
import co.lorbemex.android.smartaction.insession.VerificationSmartAction
import co.lorbemex.android.smartaction.insession.VideoSmartAction

/**
 * Converts the SmartActionPushEvent to an InSessionSmartAction
 */
fun SmartActionPushEvent.toInSessionAction(): InSessionSmartAction {
    // This when has no else branch, so SmartActionPushEvent must be a sealed type; adding a
    // subclass stops compilation until it is mapped here.
    return when (this) {
        is CobrowseSmartActionPushEvent -> CobrowseSmartAction(communicationType)
        is PhotoSmartActionPushEvent -> PhotoSmartAction(communicationType)
        is ScreenshotSmartActionPushEvent -> ScreenshotSmartAction(communicationType)
        is TextSmartActionPushEvent -> TextSmartAction(communicationType)
        is VerificationSmartActionPushEvent -> VerificationSmartAction(communicationType)
        is VideoSmartActionPushEvent -> VideoSmartAction(communicationType)
    }
}
