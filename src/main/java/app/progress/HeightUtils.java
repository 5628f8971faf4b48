/*
 * Computes a minimum status bar height from stored settings. When either the "left" or "right"
 * setting is enabled, the height becomes at least the "height" setting converted from dp to
 * pixels. That setting is read with default 35 and bounds 24 and 72.
 */
package app.progress;

import android.content.Context;

import java.util.HashMap;

public abstract class HeightUtils {
    /**
     * Per-thread flag that is set while settings load. A height request triggered by that load on
     * the same thread returns at once instead of recursing.
     */
    public static final ThreadLocal reentryGuard = new ThreadLocal();

    public static int applyMinHeight(Context context, int height) {
        if(context == null)
            return height;
        // Skip when re-entered while the settings are being loaded.
        if(Boolean.TRUE.equals(reentryGuard.get()))
            return height;
        reentryGuard.set(Boolean.TRUE);
        HashMap settings;
        try {
            settings = StatusTextFormatter.loadSettingsMap(context);
        } finally {
            // remove() in finally clears the flag even when loading throws, so later calls on this
            // thread are not skipped.
            reentryGuard.remove();
        }
        if(!StatusTextFormatter.isSettingEnabled(settings, "left") && !StatusTextFormatter.isSettingEnabled(settings, "right"))
            return height;
        // For example, 35 dp at density 2.75 gives 35 × 2.75 + 0.5 = 96.75, which truncates to 96
        // px. The added 0.5 rounds to the nearest pixel.
        return Math.max(height,
                (int)(StatusTextFormatter.getIntSetting(settings, "height", 35, 24, 72)
                * context.getResources().getDisplayMetrics().density + 0.5F));
    }

}
