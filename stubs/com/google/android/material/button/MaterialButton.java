/*
 * Stand-in for Material Components' MaterialButton: a plain Button whose icon, set by resource,
 * shows at the start of the text in the text's colour.
 */
package com.google.android.material.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialButton extends Button {
    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconResource(int iconResourceId) {
        Drawable icon = iconResourceId != 0 ? getContext().getDrawable(iconResourceId).mutate() : null;
        if (icon != null) icon.setTintList(getTextColors());
        setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
    }
}
