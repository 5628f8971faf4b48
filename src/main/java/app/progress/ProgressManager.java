/*
 * Built with an ActiveListener, it owns an application-overlay ProgressView window; updateOverlay
 * creates, resizes, refreshes or removes that window according to a preference, RuleSync and
 * overlay permission.
 */
package app.progress;

import app.tasks.HeartbeatTask;
import app.ui.DispatchTask;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import cv.nguoiquanli.notiksb.ActiveListener;

import java.util.HashMap;

public final class ProgressManager {
    public final ActiveListener listener;
    public final Handler handler;
    public final SettingsObserver observer;
    public final HeartbeatTask heartbeat;
    /**
     * Null until updateOverlay adds a window, and reset to null whenever the window is removed or
     * adding it fails, so a later call rebuilds it.
     */
    public ProgressView overlayView;
    public WindowManager windowManager;

    public ProgressManager(ActiveListener activeListener) {
        handler = new Handler(Looper.getMainLooper());
        // Kind 0 makes the observer call updateOverlay on each change, delivered through the
        // main-looper handler.
        observer = new SettingsObserver(this, handler, 0);
        heartbeat = new HeartbeatTask(1, this);
        listener = activeListener;
    }

    public void updateOverlay() {
        ActiveListener activeListener = listener;
        // Off the main thread this only posts a DispatchTask with kind 4 to the main-looper
        // handler and returns; the window work below runs on the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new DispatchTask(4, this));
            return;
        }
        // The window is removed when progress_enabled is false or missing, when
        // RuleSync.isSystemUiStarted is true, or when overlay permission is absent.
        // Device-protected storage lets the flag be read before the user unlocks.
        if (!activeListener.createDeviceProtectedStorageContext().getSharedPreferences("statusbar", Context.MODE_PRIVATE).getBoolean("progress_enabled", false) || RuleSync.isSystemUiStarted(activeListener) || !Settings.canDrawOverlays(activeListener)) {
            ProgressView progressView = overlayView;
            if (progressView != null) {
                progressView.hide();
                // Removal failures are ignored, so the reference is still cleared.
                try {
                    windowManager.removeViewImmediate(overlayView);
                } catch (RuntimeException ignored) {
                }
                overlayView = null;
                return;
            }
            return;
        }
        if (overlayView == null) {
            windowManager = (WindowManager) activeListener.getSystemService("window");
            // Without a WindowManager nothing is created and overlayView stays null, so the next
            // call tries again.
            if (windowManager == null) {
                return;
            }
            overlayView = new ProgressView(activeListener, false, false);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP;
            layoutParams.alpha = 0.7f;
            layoutParams.setTitle("Notik SB Progress");
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            try {
                windowManager.addView(overlayView, layoutParams);
            } catch (RuntimeException ex) {
                // A failed addView leaves overlayView null, so the next call retries creation.
                Log.w("NotikSB/app-progress", "Application overlay unavailable", ex);
                overlayView = null;
                return;
            }
        }
        // Height is re-read on every call; at density 3 a value of 35 gives 105 px. Unlike
        // OverlayLayoutTask, this path has no status-bar fallback and no one-pixel floor.
        HashMap<String, Object> settingsMap = StatusTextFormatter.loadSettingsMap(activeListener);
        overlayView.height = Math.round(StatusTextFormatter.getIntSetting(settingsMap, "height", 35, 24, 72) * activeListener.getResources().getDisplayMetrics().density);
        overlayView.refresh();
    }
}
