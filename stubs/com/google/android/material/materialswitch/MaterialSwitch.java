/*
 * Stand-in for Material Components' MaterialSwitch: the framework Switch.
 */
package com.google.android.material.materialswitch;

import android.content.Context;
import android.widget.Switch;

public class MaterialSwitch extends Switch {
    public MaterialSwitch(Context context) {
        super(context);
    }
}
