/*
 * Restores one status bar setting to its default. It removes the stored key from device-protected
 * preferences, puts the default text back in the field and notifies observers of
 * RuleSync.statusBarUri.
 */
package app.progress;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.HapticFeedbackConstants;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cv.nguoiquanli.notiksb.MainActivity;

public final class ResetStatusBarTask implements Runnable {
    public final MainActivity activity;
    public final boolean[] firedFlag;
    public final EditText inputField;
    public final String settingKey;
    public final String defaultValue;
    public final ImageView iconView;

    public ResetStatusBarTask(MainActivity activity, boolean[] firedFlag, EditText inputField, String settingKey, String defaultValue, ImageView iconView) {
        this.activity = activity;
        this.firedFlag = firedFlag;
        this.inputField = inputField;
        this.settingKey = settingKey;
        this.defaultValue = defaultValue;
        this.iconView = iconView;
    }

    @Override
    public final void run() {

        boolean[] fired = this.firedFlag;
        // firedFlag[0] turns any repeat run into a no-op until the array's owner clears it, so the
        // reset happens once per arming.
        if (fired[0]) {
            return;
        }
        fired[0] = true;
        EditText editText = this.inputField;
        editText.clearFocus();
        MainActivity mainActivity = this.activity;
        SharedPreferences.Editor editor = mainActivity.createDeviceProtectedStorageContext().getSharedPreferences("statusbar", Context.MODE_PRIVATE).edit();
        // commit() writes synchronously, so the removal is stored before notifyChange tells
        // readers to reload.
        editor.remove(this.settingKey).commit();
        editText.setText(this.defaultValue);
        mainActivity.getContentResolver().notifyChange(RuleSync.statusBarUri, null);

        // The status bar layout keys also need a restart, which markRestartPending records.
        boolean restartKey = MainActivity.isRestartKey(this.settingKey);
        if (restartKey) {
            mainActivity.markRestartPending();
        }
        this.iconView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        Toast.makeText(mainActivity, mainActivity.translate("Đã khôi phục mặc định"), Toast.LENGTH_SHORT).show();
    }
}
