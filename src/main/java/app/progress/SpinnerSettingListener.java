/*
 * Handles a pick from a list of setting values. It stores the pick in the "statusbar" preferences
 * and notifies statusBarUri. Then, depending on the key, it refreshes, marks a restart or rebuilds
 * the UI. In multi mode a boolean flag key records on/off apart from the chosen value, so picking
 * "off" never overwrites the stored string.
 */
package app.progress;

import cv.nguoiquanli.notiksb.ActiveListener;
import cv.nguoiquanli.notiksb.MainActivity;

public final class SpinnerSettingListener implements android.widget.AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final String[] values;
    public final String key;
    public final String defaultValue;
    public final boolean multi;
    public final String flagKey;

    public SpinnerSettingListener(MainActivity activity, String[] values, String key, String defaultValue, boolean multi, String flagKey) {
        this.activity = activity;
        this.values = values;
        this.key = key;
        this.defaultValue = defaultValue;
        this.multi = multi;
        this.flagKey = flagKey;
    }

    @Override
    public void onItemClick(android.widget.AdapterView parent, android.view.View view, int position, long id) {
        // position indexes values directly, so the list shown must be in the same order as values.
        String selected = values[position];
        android.content.SharedPreferences prefs = activity.createDeviceProtectedStorageContext()
                .getSharedPreferences("statusbar", android.content.Context.MODE_PRIVATE);
        String current = prefs.getString(key, defaultValue);
        // "Off" keeps the last active choice stored (so enabling again restores it).
        String effective = current;
        // The flag defaults to true, so a missing flag counts as on.
        if (multi && !prefs.getBoolean(flagKey, true)) {
            effective = "off";
        }
        // Picking the choice already in effect writes nothing and sends no notification.
        if (selected.equals(effective)) {
            return;
        }
        android.content.SharedPreferences.Editor editor = prefs.edit();
        // Example: with "A" stored and the flag true, picking "off" sets the flag false and keeps
        // "A". Picking "B" later sets the flag true and stores "B".
        if (multi) {
            editor.putBoolean(flagKey, !"off".equals(selected));
            if (!"off".equals(selected)) {
                editor.putString(key, selected);
            }
        } else {
            // Outside multi mode, "off", if listed, is stored as a plain string.
            editor.putString(key, selected);
        }
        editor.commit();
        activity.getContentResolver().notifyChange(RuleSync.statusBarUri, null);
        if (MainActivity.isRestartKey(key)) {
            activity.markRestartPending();
        }
        if (key.startsWith("progress_")) {
            ActiveListener.requestRefresh();
        }
        if (key.equals("clock_mode") || key.equals("date_position")
                || key.equals("date_style") || key.equals("progress_style")
                || key.equals("progress_color_mode") || key.startsWith("progress_color_")
                || key.equals("progress_style_landscape")
                || key.equals("network_layout")) {
            activity.rebuildUi();
        }
    }
}
