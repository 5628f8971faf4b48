/*
 * Stand-in for Material Components' TextInputLayout: a vertical layout with a label (the hint)
 * above the text field added to it. The outline box mode draws a rounded stroke around the field;
 * the start icon shows at the field's start (tinted with the field's hint colour unless a tint list,
 * or null for none, is set); the dropdown end icon mode shows an arrow at the field's end and makes
 * a tap on an AutoCompleteTextView field open or close its list.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Keeps the label, icon and box settings and applies them to the first EditText added, whether
 * that field comes before or after the settings.
 */
public class TextInputLayout extends LinearLayout {
    public static final int BOX_BACKGROUND_OUTLINE = 2;
    public static final int END_ICON_DROPDOWN_MENU = 3;

    private final TextView label;
    private EditText editText;
    private int boxBackgroundMode;
    private int endIconMode;
    private Drawable startIcon;
    private ColorStateList startIconTint;
    private boolean startIconTintSet;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(12);
        label.setVisibility(GONE);
        super.addView(label, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A second EditText is added as a plain child in this stub, whereas Material's
        // TextInputLayout throws IllegalArgumentException.
        if (child instanceof EditText && editText == null) {
            editText = (EditText) child;
            super.addView(child, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            label.setTextColor(editText.getHintTextColors());
            applyBox();
            applyIcons();
        } else {
            super.addView(child, index, params);
        }
    }

    public void setHint(CharSequence hint) {
        label.setText(hint);
        label.setVisibility(hint == null || hint.length() == 0 ? GONE : VISIBLE);
    }

    public void setBoxBackgroundMode(int mode) {
        boxBackgroundMode = mode;
        applyBox();
    }

    public void setStartIconDrawable(Drawable icon) {
        startIcon = icon != null ? icon.mutate() : null;
        applyIcons();
    }

    public void setStartIconDrawable(int iconResId) {
        setStartIconDrawable(iconResId != 0 ? getContext().getDrawable(iconResId) : null);
    }

    public void setStartIconTintList(ColorStateList tint) {
        startIconTint = tint;
        startIconTintSet = true;
        applyIcons();
    }

    public void setEndIconMode(int mode) {
        endIconMode = mode;
        applyIcons();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void applyBox() {
        if (editText == null || boxBackgroundMode != BOX_BACKGROUND_OUTLINE) return;
        GradientDrawable outline = new GradientDrawable();
        outline.setCornerRadius(dp(4));
        outline.setStroke(Math.max(1, dp(1)), editText.getHintTextColors());
        editText.setBackground(outline);
        editText.setPadding(dp(12), dp(12), dp(12), dp(12));
    }

    private void applyIcons() {
        if (editText == null) return;
        int size = dp(24);
        Drawable start = startIcon;
        if (start != null) {
            start.setTintList(startIconTintSet ? startIconTint : editText.getHintTextColors());
            start.setBounds(0, 0, size, size);
        }
        Drawable end = null;
        // A dropdown end icon mode on a field that is not an AutoCompleteTextView just shows no
        // end icon in this stub, whereas Material's TextInputLayout throws.
        boolean dropdown = endIconMode == END_ICON_DROPDOWN_MENU && editText instanceof AutoCompleteTextView;
        if (dropdown) {
            end = getContext().getDrawable(android.R.drawable.arrow_down_float).mutate();
            end.setTintList(editText.getTextColors());
            end.setBounds(0, 0, size, size);
            AutoCompleteTextView field = (AutoCompleteTextView) editText;
            field.setOnClickListener(view -> {
                if (field.isPopupShowing()) field.dismissDropDown();
                else field.showDropDown();
            });
        }
        editText.setCompoundDrawablePadding(dp(8));
        editText.setCompoundDrawablesRelative(start, null, end, null);
    }
}
