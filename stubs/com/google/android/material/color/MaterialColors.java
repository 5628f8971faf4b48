/*
 * Stand-in for Material Components' MaterialColors: reads a colour theme attribute.
 */
package com.google.android.material.color;

import android.content.Context;
import android.util.TypedValue;

public final class MaterialColors {
    private MaterialColors() {}

    /** The colour the context's theme gives attr (directly or through a colour resource), else defaultValue. */
    public static int getColor(Context context, int colorAttributeResId, int defaultValue) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(colorAttributeResId, value, true)) return defaultValue;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
        if (value.resourceId != 0) {
            try {
                return context.getColor(value.resourceId);
            } catch (RuntimeException notAColor) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
