/*
 * Converts the stored height setting into pixels, writes that height into a ProgressView overlay
 * and redraws it. When no height is stored, the real status-bar inset is used if it is plausible.
 * Outside full-screen mode, the overlay is also laid out to the host view's current size.
 */
package app.progress;

import android.view.View;
import android.view.WindowInsets;

import java.util.HashMap;

public final class OverlayLayoutTask implements Runnable {
    public final View view;
    public final ProgressView overlay;
    public final boolean fullScreen;

    public OverlayLayoutTask(View view, ProgressView overlay, boolean fullScreen) {
        this.view = view;
        this.overlay = overlay;
        this.fullScreen = fullScreen;
    }

    @Override
    public final void run() {
        View v = view;
        HashMap<String, Object> settings = StatusTextFormatter.loadSettingsMap(v.getContext());
        int meta = StatusTextFormatter.getIntSetting(
                settings,
                "height",
                35,
                24,
                72
        );
        // The setting is scaled by display density; at density 2.75 a value of 35 becomes
        // round(96.25) = 96 px.
        int height = Math.round(meta * v.getResources().getDisplayMetrics().density);
        WindowInsets rootInsets = v.getRootWindowInsets();
        // Without a configured height, follow the real status bar height when it is plausible.
        if (!settings.containsKey("height") && rootInsets != null) {
            int statusBarHeight = rootInsets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()).top;
            // An inset of zero, or one at least three times the computed height, is rejected; with
            // 96 px only 1 to 287 px replaces it.
            if (statusBarHeight > 0 && statusBarHeight < height * 3) {
                height = statusBarHeight;
            }
        }
        // The height is floored at one pixel.
        overlay.height = Math.max(1, height);
        if (!fullScreen) {
            overlay.layout(0, 0, v.getWidth(), v.getHeight());
        }
        overlay.refresh();
    }
}
