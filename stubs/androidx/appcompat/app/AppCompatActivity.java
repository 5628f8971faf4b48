/*
 * Stand-in for AppCompat's AppCompatActivity: an Activity that applies AppCompatDelegate's default
 * night mode. In onCreate, before the subclass's own code after super.onCreate runs, MODE_NIGHT_YES
 * or MODE_NIGHT_NO replaces the night bits of the configuration: the activity then answers
 * getResources() and getTheme() with resources for that configuration and its theme rebuilt on
 * them, so uiMode, qualified resources and DayNight theme colours all follow the chosen mode.
 * MODE_NIGHT_FOLLOW_SYSTEM leaves the configuration alone.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

public class AppCompatActivity extends Activity {
    private Resources nightResources;
    private Resources.Theme nightTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyDefaultNightMode();
        super.onCreate(savedInstanceState);
    }

    private void applyDefaultNightMode() {
        int mode = AppCompatDelegate.getDefaultNightMode();
        if (mode != AppCompatDelegate.MODE_NIGHT_YES && mode != AppCompatDelegate.MODE_NIGHT_NO) return;
        int night = mode == AppCompatDelegate.MODE_NIGHT_YES ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
        Configuration configuration = new Configuration(super.getResources().getConfiguration());
        if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == night) return;
        configuration.uiMode = night | (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK);
        Resources resources = createConfigurationContext(configuration).getResources();
        Resources.Theme theme = resources.newTheme();
        // The copy keeps what the activity's theme holds; the style applied again on top resolves
        // the theme's own values for the new configuration.
        theme.setTo(super.getTheme());
        if (getThemeResId() != 0) theme.applyStyle(getThemeResId(), true);
        nightResources = resources;
        nightTheme = theme;
    }

    @Override
    public Resources getResources() {
        return nightResources != null ? nightResources : super.getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        return nightTheme != null ? nightTheme : super.getTheme();
    }
}
