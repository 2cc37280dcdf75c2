/*
 * Sums the measured heights of the call views and compares the total with the height inside the
 * background margins. When the content fits, the containers fill the parent; otherwise they get a
 * fixed height built from the total plus margins. It then gives the agent avatar a top margin that
 * centres the content when it fits. Only with a large font scale does it go on to shift the mute
 * container so the mute and speaker controls sit centred in the width.
 */
package co.lorbemex.android.app.call.incall

import android.graphics.drawable.LayerDrawable
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.UiResourceIds as R
import co.lorbemex.android.ui.util.DesignUtil

/**
 * Sizes the call containers to the measured content and positions the agent avatar.
 * With large font sizes it also recenters the mute container.
 */
internal class InCallFragmentRegisterGlobalLayoutListener1(val fragment: InCallFragment) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removes itself first, so the layout changes made below do not call this listener again
        // through the buttons container's observer.
        fragment.buttonsContainer?.let { view ->
            val treeObserver = view.viewTreeObserver
            treeObserver?.removeOnGlobalLayoutListener(this)
        }

        val context = fragment.context ?: return
        // Reset before measuring. The margin below uses the count as the measureVisibleHeight
        // calls leave it.
        fragment.visibleViewCount = 1

        val statusBarHeight = 0

        val agentHeight = fragment.agentAvatar?.height ?: 0
        val titleTextHeight = fragment.measureVisibleHeight(fragment.titleText, true)
        val descriptionHeight = fragment.measureVisibleHeight(fragment.descriptionText, true)
        val agentNameTextHeight = fragment.measureVisibleHeight(fragment.agentNameText, true)
        val callTimerHeight = fragment.measureVisibleHeight(fragment.callTimer, true)
        // The keypad and cancel button pass the portrait check as the second argument, while the
        // other views always pass true.
        val keyPadHeight = fragment.measureVisibleHeight(fragment.buttonsContainer,
                Degrees.isPortrait(Degrees.getOrientation(context)))
        val calDeflectLayoutHeight = fragment.measureVisibleHeight(fragment.escalateButton, true)
        val cobrowseLayoutHeight = fragment.measureVisibleHeight(fragment.cobrowseButton, true)
        val cancelButtonHeight = fragment.measureVisibleHeight(fragment.cancelButton,
                Degrees.isPortrait(Degrees.getOrientation(context)))

        // Adds one top margin per gap between counted views, plus two more in landscape. For
        // example, a count of 4 with a 10px margin gives 30px in portrait and 50px in landscape.
        val contentViewMargin = ((fragment.visibleViewCount - 1) * fragment.resources.getDimensionPixelSize(R.dimen.ujet_call_views_top_margin)).let {
            if (Degrees.isLandscape(Degrees.getOrientation(context))) {
                it + fragment.resources.getDimensionPixelSize(R.dimen.ujet_call_views_top_margin) * 2
            } else {
                it
            }
        }

        val contentViewHeight = agentHeight +
                titleTextHeight +
                descriptionHeight +
                agentNameTextHeight +
                callTimerHeight
        var totalViewHeight = contentViewHeight + keyPadHeight +
                calDeflectLayoutHeight +
                cobrowseLayoutHeight +
                cancelButtonHeight
        // Portrait sums all heights. Landscape combines the content sum and the controls sum
        // by taking the larger of the two instead of adding them.
        if (Degrees.isPortrait(Degrees.getOrientation(context))) {
            totalViewHeight = totalViewHeight + contentViewMargin
        } else {
            // For example, content of 500px and controls of 400px give 500px plus the margin here,
            // where portrait would give 900px plus the margin.
            totalViewHeight = contentViewHeight.coerceAtLeast(keyPadHeight + calDeflectLayoutHeight +
                    cobrowseLayoutHeight + cancelButtonHeight) + contentViewMargin
        }
        val landscapeContainerTopMargin = if (Degrees.isPortrait(Degrees.getOrientation(context))) {
            fragment.resources.getDimensionPixelSize(R.dimen.ujet_call_white_background_top_margin)
        } else {
            fragment.resources.getDimensionPixelSize(R.dimen.ujet_call_white_background_top_margin_landscape)
        }
        // The available height is the view height minus the vertical background margin on both
        // sides, but only when the background is a LayerDrawable. Otherwise, or with no context or
        // view, it falls back to statusBarHeight, which is 0, so any positive total takes the
        // fixed-height branch.
        val windowHeight = fragment.context?.let { windowContext ->
            fragment.view?.let { view ->
                if (view.background is LayerDrawable) {
                    val marginVertical = if (Degrees.isPortrait(Degrees.getOrientation(windowContext))) {
                        fragment.resources.getDimensionPixelSize(R.dimen.ujet_picker_white_background_top_bottom_margin)
                    } else {
                        fragment.resources.getDimensionPixelSize(R.dimen.ujet_picker_white_background_top_bottom_margin_landscape)
                    }
                    val doubleMargin = marginVertical * 2
                    view.height - doubleMargin
                } else statusBarHeight
            }
        } ?: statusBarHeight
        val scrollableMargin = fragment.resources.getDimensionPixelSize(R.dimen.ujet_call_extra_scrollable_margin)
        // The top and scrollable margins are each added twice, once per side. For example, a total
        // of 800 with a top margin of 40 and a scrollable margin of 20 gives 920.
        val packedContainerHeight = totalViewHeight + (landscapeContainerTopMargin + scrollableMargin) * 2
        // For example, a window of 1000 with a total of 800 fits, so the containers fill the
        // parent. A window of 600 gets the fixed height.
        val resizedContainerHeight = if (windowHeight >= totalViewHeight) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            packedContainerHeight
        }
        val landscapeContainerLayoutParam = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resizedContainerHeight)
        fragment.landscapeContainer?.layoutParams = landscapeContainerLayoutParam
        // Both orientation containers share one params object, so they get the same height.
        fragment.portraitContainer?.layoutParams = landscapeContainerLayoutParam
        var btnTopMargin = landscapeContainerTopMargin + scrollableMargin
        // Half the free vertical space. It is negative when the content is taller than the window.
        val statusBar = ((windowHeight - totalViewHeight) / 2)
        // center the content vertically when it fits the window
        if (statusBar >= 0) {
            // For example, a window of 1000, a total of 800 and a top margin of 40 give 100 + 40 =
            // 140. When the content overflows, the margin stays at the top plus scrollable margin.
            btnTopMargin = statusBar + landscapeContainerTopMargin
        }
        // in portrait, or when the content does not fit the window,
        // pin the avatar at the computed top margin
        if (Degrees.isPortrait(Degrees.getOrientation(context)) || windowHeight < totalViewHeight) {
            // The avatar is set to 100dp square, centred horizontally, at the computed top margin.
            // In landscape, when the content fits, it keeps its existing layout params.
            fragment.agentAvatar?.let { v ->
                val avatarSize = 100
                val agentLayoutParam = RelativeLayout.LayoutParams(DesignUtil.dpToPx(context, avatarSize).toInt(),
                        DesignUtil.dpToPx(context, avatarSize).toInt())
                agentLayoutParam.topMargin = btnTopMargin
                agentLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL)
                v.layoutParams = agentLayoutParam
            }
        }
        val accessibilityUtil = ResizeTextAccessibilityUtil
        // Goes on only when the max font size is at least 2.0 or the font size limit is exceeded.
        // Otherwise the mute container keeps its layout.
        if (accessibilityUtil.getMaxFontSize(context) < 2.0f && !accessibilityUtil.isFontSizeExceededLimit(context)) {
            return
        }

        val foldFullWidth = fragment.view?.width
        // The usable width leaves out the top margin on both sides. It is 0 when there is no view.
        val foldWidth = foldFullWidth?.let { (it - landscapeContainerTopMargin * 2) } ?: 0

        val muteLayoutWidth = fragment.muteContainer?.width ?: 0
        val speakerLayoutWidth = fragment.speakerContainer?.width ?: 0
        // Portrait lays out the speaker and minimize containers as a side step and reserves 30dp.
        // Landscape reserves the guideline's share of the width plus the top margin.
        val speakerLayoutRightMargin = if (Degrees.isPortrait(Degrees.getOrientation(context))) {
            fragment.layoutSpeakerContainer()
            fragment.layoutMinimizeContainer()
            DesignUtil.dpToPx(context, 30).toInt()
        } else {
            (foldWidth * fragment.guidelinePercent).toInt() + landscapeContainerTopMargin
        }
        // For example, a width of 1000 with mute 200, speaker 200 and a reserved 100 leaves 500,
        // so the mute start margin is 250.
        val remainingWidth = (foldWidth - (muteLayoutWidth + speakerLayoutWidth + speakerLayoutRightMargin))
        val muteStartMargin = remainingWidth / 2

        // Applied only when the mute container's params are RelativeLayout params; otherwise
        // nothing changes.
        val params: RelativeLayout.LayoutParams? = fragment.muteContainer?.layoutParams as? RelativeLayout.LayoutParams

        params?.apply {
            marginStart = muteStartMargin
            fragment.muteContainer?.layoutParams = this
        }
    }
}
