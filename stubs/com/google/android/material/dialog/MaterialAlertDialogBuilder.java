/*
 * Stand-in for Material Components' MaterialAlertDialogBuilder: the framework AlertDialog.Builder
 * on the caller's theme.
 */
package com.google.android.material.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class MaterialAlertDialogBuilder extends AlertDialog.Builder {
    public MaterialAlertDialogBuilder(Context context) {
        super(context);
    }
}
