/*
 * Builds a horizontal LinearLayout holding a hidden ProgressBar and a centered TextView, and draws
 * its look from plain color fields. Every color, border and radius setter stores its value and
 * then rebuilds the whole state-list background or text ColorStateList, so setters may be called
 * in any order and the last call wins. Disabled is matched first, then pressed, then focused, with
 * the plain colors as the fallback. The text view duplicates the button's state, so the text
 * colors follow the same states as the background.
 */
package co.lorbemex.android.ui.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import co.lorbemex.android.ui.UiResourceIds;

/**
 * A button with a rounded, bordered background whose colors differ for the normal, focused
 * (pressed) and disabled states, and an optional progress indicator shown next to its text.
 */
public class FancyButton extends LinearLayout {

    private final TextView textView;
    private final ProgressBar indicator;

    /**
     * Colors start transparent, text black and disabled text gray, with no border and square
     * corners until setters change them.
     */
    private int backgroundColor = Color.TRANSPARENT;
    private int focusBackgroundColor = Color.TRANSPARENT;
    private int disabledBackgroundColor = Color.TRANSPARENT;
    private int borderColor = Color.TRANSPARENT;
    private int focusBorderColor = Color.TRANSPARENT;
    private int disabledBorderColor = Color.TRANSPARENT;
    private int textColor = Color.BLACK;
    private int focusTextColor = Color.BLACK;
    private int disabledTextColor = Color.GRAY;
    private int borderWidth = 0;
    private int radius = 0;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FancyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Made clickable and focusable so the pressed and focused states in the background can
        // occur.
        setClickable(true);
        setFocusable(true);

        indicator = new ProgressBar(context);
        // 20dp in pixels; at density 2.0 this is 40 px, giving a 40 px square indicator with a 20
        // px gap before the text.
        int indicatorSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        LayoutParams indicatorParams = new LayoutParams(indicatorSize, indicatorSize);
        indicatorParams.setMarginEnd(indicatorSize / 2);
        indicator.setLayoutParams(indicatorParams);
        // Starts hidden and takes no space until setIndicatorVisible(true) is called.
        indicator.setVisibility(View.GONE);
        addView(indicator);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // Lets the text take the button's drawable state, so its pressed and focused colors change
        // together with the background.
        textView.setDuplicateParentStateEnabled(true);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // the text a layout gives the button (ujet_fb_text)
        TypedArray a = context.obtainStyledAttributes(attrs, UiResourceIds.styleable.UjetFancyButtonsAttrs, defStyleAttr, 0);
        // getText returns null when the attribute is absent, which leaves the text empty.
        textView.setText(a.getText(UiResourceIds.styleable.UjetFancyButtonsAttrs_ujet_fb_text));
        // Recycled right after the single read, because a TypedArray must not be used once
        // returned.
        a.recycle();
        // Builds the first background and text colors from the default field values.
        updateBackground();
        updateTextColor();
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        // Keeps the content description equal to the shown text, for resource ids too through
        // setText(int).
        setContentDescription(text);
    }

    public void setText(int resId) {
        setText(getContext().getString(resId));
    }

    public void setTextAllCaps(boolean allCaps) {
        textView.setAllCaps(allCaps);
    }

    /**
     * @param textSize the text size in sp
     */
    public void setTextSize(int textSize) {
        // Taken as sp, so the size scales with the user's font size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    public void setCustomTypeFace(Typeface typeface) {
        // A null typeface is ignored and the current one is kept.
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    /**
     * Shows or hides the progress indicator beside the text.
     */
    public void setIndicatorVisible(boolean visible) {
        indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overrides View.setBackgroundColor so the color becomes the normal entry of the state
        // list instead of replacing the whole background.
        backgroundColor = color;
        updateBackground();
    }

    public void setFocusBackgroundColor(int color) {
        focusBackgroundColor = color;
        updateBackground();
    }

    public void setDisabledBackgroundColor(int color) {
        disabledBackgroundColor = color;
        updateBackground();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        updateBackground();
    }

    public void setFocusBorderColor(int color) {
        focusBorderColor = color;
        updateBackground();
    }

    public void setDisabledBorderColor(int color) {
        disabledBorderColor = color;
        updateBackground();
    }

    /**
     * @param borderWidth the border width in pixels
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        updateBackground();
    }

    /**
     * @param radius the corner radius in pixels
     */
    public void setRadius(int radius) {
        this.radius = radius;
        updateBackground();
    }

    public void setTextColor(int color) {
        textColor = color;
        updateTextColor();
    }

    public void setFocusTextColor(int color) {
        focusTextColor = color;
        updateTextColor();
    }

    public void setDisabledTextColor(int color) {
        disabledTextColor = color;
        updateTextColor();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Keeps the text view's enabled flag equal to the button's.
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
    }

    private GradientDrawable shape(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        // A zero or negative width draws no border, so the stroke color then has no effect.
        if (borderWidth > 0) {
            drawable.setStroke(borderWidth, stroke);
        }
        return drawable;
    }

    /**
     * Builds a new StateListDrawable on each call. The first matching entry wins, so the disabled
     * entry must stay first and the empty set last as the fallback. Example: an enabled, pressed
     * button skips the first entry and takes the focus colors.
     */
    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        // A negative attribute id matches when that state is absent, here when the button is not
        // enabled.
        states.addState(new int[]{-android.R.attr.state_enabled},
                shape(disabledBackgroundColor, disabledBorderColor));
        states.addState(new int[]{android.R.attr.state_pressed},
                shape(focusBackgroundColor, focusBorderColor));
        states.addState(new int[]{android.R.attr.state_focused},
                shape(focusBackgroundColor, focusBorderColor));
        states.addState(new int[]{}, shape(backgroundColor, borderColor));
        setBackground(states);
    }

    private void updateTextColor() {
        // The rows follow the background entries in the same order, and ColorStateList also picks
        // the first match, so the colors array must stay aligned with the rows.
        textView.setTextColor(new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{}
                },
                new int[]{disabledTextColor, focusTextColor, focusTextColor, textColor}));
    }
}
