/*
 * Persists a switch's state under one key in the "statusbar" preferences, then passes the change
 * on to the status-bar content URI, the activity and the active listener. The key given at
 * construction decides which follow-up calls run, and several can fire for one key.
 */
package app.progress;

import android.content.Context;
import android.content.SharedPreferences;

import cv.nguoiquanli.notiksb.ActiveListener;
import cv.nguoiquanli.notiksb.MainActivity;

public final class SettingToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final String key;

    public SettingToggleListener(MainActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
        // Device-protected storage stays readable before the first unlock.
        SharedPreferences prefs = activity.createDeviceProtectedStorageContext()
                .getSharedPreferences("statusbar", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit().putBoolean(key, checked);
        // Enabling dual mode with neither side selected turns both sides on.
        if (key.equals("dual_enabled") && checked
                && !prefs.getBoolean("left", false)
                && !prefs.getBoolean("right", false)) {
            editor.putBoolean("left", true).putBoolean("right", true);
        }
        // commit writes synchronously, so the value is stored before observers of statusBarUri are
        // notified.
        editor.commit();
        activity.getContentResolver().notifyChange(RuleSync.statusBarUri, null);
        if (key.equals("progress_lockscreen") || key.equals("progress_enabled")) {
            activity.updateBanner();
        }
        if (MainActivity.isRestartKey(key)) {
            activity.markRestartPending();
        }
        if (key.startsWith("progress_")) {
            ActiveListener.requestRefresh();
        }
        // For "progress_enabled", the banner update, the refresh and the rebuild all run.
        if (key.equals("dual_enabled") || key.equals("left") || key.equals("right")
                || key.equals("progress_enabled") || key.startsWith("progress_app_")
                || key.equals("progress_landscape_override")
                || key.equals("network_enabled") || key.equals("network_arrows")) {
            activity.rebuildUi();
        }
    }
}
