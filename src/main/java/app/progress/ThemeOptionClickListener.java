/*
 * List click handler that stores the chosen option under a preference key and recreates the
 * activity so the choice applies.
 */
package app.progress;

import android.view.View;
import android.widget.AdapterView;

import cv.nguoiquanli.notiksb.MainActivity;

public final class ThemeOptionClickListener implements android.widget.AdapterView.OnItemClickListener {

    public final MainActivity activity;
    public final String options[];
    public final String key;

    public ThemeOptionClickListener(MainActivity mainactivity, String as[], String s) {
        activity = mainactivity;
        options = as;
        key = s;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long l) {
        String s = options[i];
        // Picking the value already stored does nothing. "system" is the fallback when nothing is
        // stored, so picking "system" first also does nothing.
        if(!s.equals(activity.getUiPrefs().getString(key, "system"))) {
            // commit() writes synchronously, so the new value is stored before recreate() rebuilds
            // the activity.
            activity.getUiPrefs().edit().putString(key, options[i]).commit();
            if(key.equals("theme")) {
                // Only the "theme" key also updates the night mode before recreating.
                activity.applyNightMode();
                activity.recreate();
                return;
            } else {
                activity.recreate();
                return;
            }
        } else {
            return;
        }
    }
}
