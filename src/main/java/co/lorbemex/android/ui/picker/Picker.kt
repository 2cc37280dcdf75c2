/*
 * A scrolling picker view that inflates its layout, keeps the chosen index and a PickerSettings
 * object, and passes items, colors and typeface to the inner PickerListView and its adapter.
 * Callers configure it through setSettings, which stores the settings, loads the items, applies
 * the colors and shows the panel. setOnClickItemPickerListener bridges list clicks back to a
 * PickerItemClickListener. Item changes update the content description and send accessibility
 * selection events, with language spans taken from the listener. Settings, panel visibility and
 * the centered position survive configuration changes through the Bundle built in
 * onSaveInstanceState and read in onRestoreInstanceState.
 */
package co.lorbemex.android.ui.picker

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.button.FancyButton

import java.util.Locale

class Picker : RelativeLayout {
  /**
   * Index of the current item in the settings' item list; set by setSettings and by item clicks,
   * and read for the accessibility text and the list selection.
   */
  private var position = 0
  private var separatorColor = 0
  /**
   * Resolved ARGB colors for the centered and the other rows, kept so setItems can reapply them to
   * a newly filled adapter.
   */
  private var colorTextCenterListView = 0
  private var colorTextNoCenterListView = 0
  private var backgroundColorPanel = 0
  private var pickerListView: PickerListView? = null
  private var pickerUISettings : PickerSettings? = null
  private var hiddenPanelView: View? = null
  private var topSeparator: View? = null
  private var bottomSeparator: View? = null
  private var pickerListener: PickerItemClickListener? = null
  /**
   * Spoken text captured in setSettings; onInitializeAccessibilityNodeInfo compares against it so
   * the same content is not set twice.
   */
  private var previousPickerViewContent: String? = null
  private var nextView: View? = null
  /**
   * Limits the focus-driven announcement to once per item; it is cleared whenever an item is
   * clicked.
   */
  private var announcedContent = false

  /**
   * Without attributes, getAttributes is skipped, so the text colors stay 0 until setSettings or
   * the color setters provide them.
   */
  constructor(context: Context) : super(context) {
    // In the layout editor only the layout is inflated, with no view lookups and no padding.
    if (isInEditMode) {
      createEditModeView()
      return
    }
    createView(null)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    if (isInEditMode) {
      createEditModeView()
      return
    }
    createView(attrs)
    getAttributes(attrs)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    if (isInEditMode) {
      createEditModeView()
      return
    }
    createView(attrs)
    getAttributes(attrs)
  }

  private fun createEditModeView() {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(UiResourceIds.layout.ujet_picker, this, true)
  }

  private fun createView(attrs: AttributeSet?) {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(UiResourceIds.layout.ujet_picker, this, true)
    hiddenPanelView = view.findViewById(UiResourceIds.id.hidden_panel)
    pickerListView = view.findViewById<View>(UiResourceIds.id.picker_ui_listview) as PickerListView
    val heightPixels: Int = context.resources.displayMetrics.heightPixels
    val sizePane: Int = getPixelSize(UiResourceIds.dimen.ujet_picker_height)
    // The list is padded so items can scroll toward the middle: a 1920 px screen and a 150 px
    // picker height give top 960 and bottom 960 - 450 = 510.
    val top: Int = heightPixels / VIEW_TOP_BOTTOM_COUNT
    val bottom: Int = heightPixels / VIEW_TOP_BOTTOM_COUNT - sizePane * 3
    // The padding is left unchanged while AccessibilityUtil.isBackButtonClicked is set.
    if(!AccessibilityUtil.isBackButtonClicked) {
      pickerListView?.setPadding(0, top, 0, bottom)
    }
    topSeparator = view.findViewById(UiResourceIds.id.tv_top_separator)
    bottomSeparator = view.findViewById(UiResourceIds.id.tv_bottom_separator)
  }

  /**
   * Reads styled attributes, falling back to theme colors. An entries array, when present, fills
   * the list with selected index 0 and a scroll delta of half the item count. Exceptions are
   * logged rather than thrown, and the TypedArray is recycled in every case.
   */
  private fun getAttributes(attributeSet: AttributeSet?) {
    val styledAttributes: TypedArray = context.obtainStyledAttributes(attributeSet, UiResourceIds.styleable.UjetPickerUI, 0, 0)
    try {
      setBackgroundColorPanel(styledAttributes.getColor(UiResourceIds.styleable.UjetPickerUI_backgroundColor, ContextCompat.getColor(context, UiResourceIds.color.ujet_background)))
      colorTextCenterListView = styledAttributes.getColor(UiResourceIds.styleable.UjetPickerUI_textCenterColor, ContextCompat.getColor(context, UiResourceIds.color.ujet_primary))
      colorTextNoCenterListView = styledAttributes.getColor(UiResourceIds.styleable.UjetPickerUI_textNoCenterColor, ContextCompat.getColor(context, UiResourceIds.color.ujet_disabled))
      val entriesResId: Int = styledAttributes.getResourceId(UiResourceIds.styleable.UjetPickerUI_entries, -1)
      if (entriesResId != -1) {
        val items: Array<String> = resources.getStringArray(entriesResId)
        setItems(context, items.asList())
      }
    } catch (exception: Exception) {
      Log.e(LOG_TAG, "Error while creating the view PickerUI: " + exception.message)
    } finally {
      styledAttributes.recycle()
    }
  }

  /**
   * Builds the spoken description of the current item, or an empty string when there are no
   * settings or the position is past the end; items A, B, C at position 1 give "B picker item
   * adjustable 2 of 3" followed by the swipe hint.
   */
  private fun getFocusedPickerViewContent() : String {
    var pickerViewItem: String? = if (position < pickerUISettings?.items?.size ?: 0) {
      pickerUISettings?.items?.get(position)
    } else {
      null
    }
    return if(pickerViewItem != null) {
      pickerViewItem + " picker item adjustable " + (position + 1) + " of " + pickerUISettings?.items?.size + " use two fingers to swipe up or down to adjust"
    } else {
      ""
    }
  }

  private fun getPixelSize(id: Int) : Int {
    return resources.getDimensionPixelSize(id)
  }

  private fun isPanelShown(): Boolean {
    return hiddenPanelView?.visibility == View.VISIBLE
  }

  /**
   * Sets the container's horizontal margins and hides it while the back-button flag is set, then
   * waits for the first layout pass to size the popup and center the list. Each argument is
   * optional, and a missing view counts as zero height.
   */
  fun registerGlobalLayoutListener(popupView: RelativeLayout? = null,
                                   titleView: TextView? = null,
                                   descriptionView: TextView? = null,
                                   nextButton: FancyButton? = null,
                                   pickerContainer: View? = null,
                                   isLandscapePhone: Boolean = false) {
    var pickerContainerMargin: Int = if (isLandscapePhone) {
      getPixelSize(UiResourceIds.dimen.ujet_picker_white_background_start_end_margin_landscape)
    } else {
      getPixelSize(UiResourceIds.dimen.ujet_picker_white_background_start_end_margin)
    }

    // Margins are applied only when the container's params are LayoutParams; other params types
    // stay unchanged.
    pickerContainer?.layoutParams?.apply {
      when (this) {
        is LayoutParams -> this.setMarginStart(pickerContainerMargin)
      }
    }

    pickerContainer?.layoutParams?.apply {
      when (this) {
        is LayoutParams -> this.setMarginEnd(pickerContainerMargin)
      }
    }

    if(AccessibilityUtil.isBackButtonClicked && pickerContainer != null) {
      pickerContainer.visibility = View.INVISIBLE
    }

    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        val pickerHeight = getPixelSize(UiResourceIds.dimen.ujet_picker_height)
        val pickerContainerVerticalMargin = getPixelSize(UiResourceIds.dimen.ujet_picker_white_background_top_bottom_margin) * 2
        val itemBottomMargin = getPixelSize(UiResourceIds.dimen.ujet_picker_title_top_margin) +
                getPixelSize(UiResourceIds.dimen.ujet_picker_description_top_margin) +
                getPixelSize(UiResourceIds.dimen.ujet_picker_next_button_bottom_margin)

        // Without a popup the available height is 0, so the resize branch is taken, but the
        // null-safe assignment does nothing.
        val availableHeight = if(popupView != null) popupView.height - pickerContainerVerticalMargin else 0
        val titleHeight = titleView?.height ?: 0
        val descriptionHeight = descriptionView?.height ?: 0
        val nextButtonHeight = nextButton?.height ?: 0
        val pickerContainerHeight = pickerContainer?.height ?: 0

        val allItemsHeight = titleHeight + descriptionHeight + pickerHeight + nextButtonHeight + itemBottomMargin

        // Grows the popup so every element fits: title 60 + description 80 + picker 450 + button
        // 120 + margins 90 = 800 px against 700 px available gives a height of 800 plus the
        // vertical margins.
        if (availableHeight < allItemsHeight) {
          popupView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  allItemsHeight + pickerContainerVerticalMargin)
        }

        // The padding centers the picker row in the container: a 600 px container and a 450 px
        // picker give 75 px at top and bottom, and a shorter container clamps to 0.
        var pickerViewPadding = Math.ceil(((pickerContainerHeight - pickerHeight) / 2).toDouble()).toInt()
        if (pickerViewPadding < 0) {
          pickerViewPadding = 0
        }
        pickerListView?.setPadding(0, pickerViewPadding, 0, pickerViewPadding)
        // Removing the listener makes this measurement run only once, so later layouts keep these
        // sizes.
        viewTreeObserver.removeOnGlobalLayoutListener(this)
      }
    })
  }

  private fun setBackgroundColorPanel(color: Int) {
    backgroundColorPanel = color
  }

  /**
   * The stored value is tried first as a color resource id; if no such resource exists, it is used
   * directly as an ARGB color. The color setters below use the same fallback.
   */
  private fun setBackgroundPanel() {
    val backgroundPanelId = try {
      ContextCompat.getColor(context, backgroundColorPanel)
    } catch (e: Resources.NotFoundException) {
      backgroundColorPanel
    }
    hiddenPanelView?.setBackgroundColor(backgroundPanelId)
  }
  
  /**
   * Sets the list's content description to "item n of total" and announces it with a selection
   * event. When the listener returns a non-empty language tag, a LocaleSpan covers only the item
   * text: "Hola" at index 0 of 3 gives "Hola 1 of 3", with the span over the first four
   * characters.
   */
  private fun setFocusedPickerItemContent() {
    var pickerItemPosition = position
    val pickerViewItem: String? = pickerUISettings?.items?.get(pickerItemPosition)
    val languageCode = pickerListener?.getLanguageCode(pickerViewItem)
    pickerViewItem?.let {
      var pickerViewItemContentDescription: CharSequence = "$pickerViewItem ${++pickerItemPosition} of ${pickerUISettings?.items?.size}"
      pickerListView?.apply {
        if (languageCode?.isNotEmpty() == true) {
          val localeSpan = LocaleSpan(Locale.forLanguageTag(languageCode))
          val ss = SpannableString(pickerViewItemContentDescription)
          ss.setSpan(localeSpan, 0, pickerViewItem.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
          pickerViewItemContentDescription = ss
        }
        contentDescription = pickerViewItemContentDescription
      }

      pickerListView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }
  }

  /**
   * Half the item count becomes the scroll delta, so 7 items give 3.
   */
  private fun setItems(context: Context, items: List<String>) {
    setItems(context, items, 0, items.size / 2)
  }

  /**
   * Colors are reapplied after the list receives its items, so the new adapter rows use the stored
   * colors.
   */
  private fun setItems(context: Context, items: List<String>, selectedIndex: Int, deltaScroll: Int) {
    pickerListView?.setItems(context, items.toList(), selectedIndex, deltaScroll)
    setTextColorsListView()
  }

  private fun setTextColorsListView() {
    setColorTextCenter(colorTextCenterListView)
    setColorTextNoCenter(colorTextNoCenterListView)
  }
  
  /**
   * Needs position and backgroundColorPanel to be set first. The adapter receives position plus
   * two, the same offset used when restoring the last position, while the list selection takes the
   * raw position.
   */
  private fun showPanelPicker() {
    hiddenPanelView?.visibility = View.VISIBLE
    setBackgroundPanel()
    pickerListView?.getPickerUIAdapter()?.handleSelectEvent(position + 2)
    pickerListView?.setSelection(position)
  }

  /**
   * Drops the reference to the next view; after this the focus-driven announcement no longer
   * fires.
   */
  fun clearResources() {
    nextView = null
  }

  /**
   * Sets the full spoken text as the content description once, only while the next view holds
   * accessibility focus and the text differs from the value captured in setSettings.
   */
  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    val currentPickerViewContent = getFocusedPickerViewContent()
    val isContentAnnounced = currentPickerViewContent == previousPickerViewContent
    if(nextView?.isAccessibilityFocused == true &&
            !isContentAnnounced &&
            !announcedContent) {
      contentDescription = currentPickerViewContent
      announcedContent = true
    }
  }

  /**
   * Restores the Bundle written by onSaveInstanceState; a state that is not a Bundle goes straight
   * to the superclass. If the wrapped superclass state cannot be read, the whole state goes to the
   * superclass unchanged.
   */
  override fun onRestoreInstanceState(state: Parcelable) {
    var stateUpdated: Parcelable? = state
    if (state is Bundle) {
      try {
        stateUpdated = state.getParcelable("instanceState")
      } catch (exc: Exception) {
        super.onRestoreInstanceState(state)
        return
      }
      try {
        // Saved settings are reapplied with the saved centered position and no next view. Failures
        // in this block are swallowed, so the superclass state is still restored afterwards.
        val stateSettings: PickerSettings? = state.getParcelable("stateSettings")
        if (stateSettings != null) {
          val statePosition = state.getInt("statePosition", 0)
          stateSettings.position = statePosition
          pickerListView?.setLastPositionBeforeConfigChanged(statePosition + 2)
          setSettings(stateSettings, null)
        }
        if (state.getBoolean("stateIsPanelShown")) {
          viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
              viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
          })
        }
      }catch (ex : Exception) {
      }
    }
    super.onRestoreInstanceState(stateUpdated)
  }

  /**
   * Wraps the superclass state with the settings, the panel visibility and the index at the list's
   * center, which becomes the restored position.
   */
  override fun onSaveInstanceState(): Parcelable? {
    val state = Bundle()
    state.putParcelable("instanceState", super.onSaveInstanceState())
    state.putParcelable("stateSettings", pickerUISettings)
    state.putBoolean("stateIsPanelShown", isPanelShown())
    state.putInt("statePosition", pickerListView?.getItemInListCenter() ?: 0)
    return state
  }

  /**
   * @param color the color of text center listeview
   */
  fun setColorTextCenter(color: Int) {
    // Does nothing until the list exists. Otherwise it resolves the value as a resource or a raw
    // color, stores it and pushes it to the adapter.
    if (pickerListView != null) {
      val colorTextCenter: Int = try {
        ContextCompat.getColor(context, color)
      } catch (e: Resources.NotFoundException) {
        color
      }
      colorTextCenterListView = colorTextCenter
      pickerListView?.getPickerUIAdapter()?.setColorTextCenter(colorTextCenter)
    }
  }

  /**
   * @param color the color of text no center listeview
   */
  fun setColorTextNoCenter(color: Int) {
    // Same resolution as setColorTextCenter, for the rows away from the center.
    if (pickerListView != null) {
      val colorTextNoCenter: Int = try {
        ContextCompat.getColor(context, color);
      } catch (e: Resources.NotFoundException) {
        color
      }
      colorTextNoCenterListView = colorTextNoCenter
      pickerListView?.getPickerUIAdapter()?.setColorTextNoCenter(colorTextNoCenter)
    }
  }

  /**
   * @param enabled if it is able to support scrolling within the nested scroll container list view or not
   */
  fun setNestedScrollable(enabled: Boolean) {
    pickerListView?.isNestedScrollingEnabled = enabled
  }

  /**
   * @param pickerItemClickListener to associate the pickerUI to an onItemClickListeners
   */
  fun setOnClickItemPickerListener(pickerItemClickListener: PickerItemClickListener?) {
    pickerListener = pickerItemClickListener
    // Bridges the list callbacks. Passing null here makes every later click or center change throw
    // IllegalStateException.
    pickerListView?.setOnClickItemPickerUIListener(object : PickerListView.PickerUIItemClickListener {
      override fun onItemClickItemPickerUI(index: Int, position: Int, item: String?) {
        if (pickerListener == null) {
          throw IllegalStateException("You must assign a valid PickerUI.PickerUIItemClickListener first!")
        }
        // The position is stored and the announcement guard reset before the description is
        // rebuilt from that position; null items are not forwarded.
        this@Picker.position = position
        announcedContent = false
        setFocusedPickerItemContent()
        item?.let {
          pickerListener?.onItemClickPicker(index, position, item)
        }
      }

      override fun onCenterItemChanged(index: Int) {
        if (pickerListener == null) {
          throw IllegalStateException("You must assign a valid PickerUI.PickerUIItemClickListener first!")
        }
        pickerListener?.onCenterItemChanged(index)
      }
    })
  }

  /**
   * @param resId the color of separator
   */
  fun setSeparatorColor(resId: Int) {
    // Resolved like the text colors and applied to both separators.
    val colorId: Int = try {
      ContextCompat.getColor(context, resId)
    } catch (e: Resources.NotFoundException) {
      resId
    }
    separatorColor = colorId
    topSeparator?.setBackgroundColor(colorId)
    bottomSeparator?.setBackgroundColor(colorId)
  }

  /**
   * @param pickerUISettings the settings for PickerUI to be created
   */
  fun setSettings(pickerUISettings: PickerSettings, nextView: View?) {
    // Order matters: the colors come before setItems so the refill reapplies them, and the
    // background and position are stored before showPanelPicker reads them. The content
    // description is then set to the focused item's spoken text, which is also kept for later
    // comparison.
    this.pickerUISettings = pickerUISettings
    setColorTextCenter(pickerUISettings.colorTextCenter)
    setColorTextNoCenter(pickerUISettings.colorTextNoCenter)
    // The three-argument overload passes the settings position as the scroll delta, with selected
    // index 0.
    setItems(context, pickerUISettings.items, pickerUISettings.position)
    setBackgroundColorPanel(pickerUISettings.backgroundColor)
    position = pickerUISettings.position
    showPanelPicker()
    setSeparatorColor(pickerUISettings.separatorColor)
    this.nextView = nextView
    previousPickerViewContent = getFocusedPickerViewContent()
    contentDescription = previousPickerViewContent
  }

  fun setTypeFace(typeFace: Typeface?) {
    pickerListView?.getPickerUIAdapter()?.setTypeFace(typeFace)
  }

  /**
   * Ignores a null list; the given index is passed as the scroll delta, while the selected index
   * is always 0.
   */
  private fun setItems(context: Context, items: List<String>?, selectedIndex: Int) {
    if (items == null) return
    setItems(context, items, 0, selectedIndex)
  }

  /**
   * OnClickListener to associate the picker to item clicks
   *
   */
  interface PickerItemClickListener {
    fun onItemClickPicker(index: Int, position: Int, item: String)
    fun onCenterItemChanged(position: Int)
    /**
     * Returns a language tag for an item; null or empty means no LocaleSpan is added.
     */
    fun getLanguageCode(item: String?): String?
  }

  companion object {
    private val LOG_TAG = Picker::class.java.simpleName
    private const val EMPTY_ROWS_COUNT : Int = 2
    /**
     * Divisor for the list's top and bottom padding in createView.
     */
    private const val VIEW_TOP_BOTTOM_COUNT : Int = 2
  }
}
