/*
 * Stand-in for Material Components' MaterialAutoCompleteTextView: the framework
 * AutoCompleteTextView; TextInputLayout's dropdown mode makes a tap open its list.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class MaterialAutoCompleteTextView extends AutoCompleteTextView {
    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
