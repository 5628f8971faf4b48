/*
 * Stand-in for AppCompat's AppCompatDelegate: only the process-wide default night mode that
 * MainActivity sets from its "theme" setting. AppCompatActivity reads it in onCreate. A change
 * does not restart running activities here: every caller (the theme option, the backup restore)
 * recreates the activity itself right after setting it.
 */
package androidx.appcompat.app;

public abstract class AppCompatDelegate {
    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static volatile int defaultNightMode = MODE_NIGHT_FOLLOW_SYSTEM;

    AppCompatDelegate() {}

    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }
}
