/*
 * Shows a ProgressView in an accessibility overlay window across the top of the screen. The window
 * is added once, when the service connects. The bar's height comes from the height setting,
 * converted from dp to pixels, and is read again on every accessibility event and on changes to
 * the status-bar and progress URIs.
 */
package cv.nguoiquanli.notiksb;

import app.progress.ProgressView;
import app.progress.RuleSync;
import app.progress.SettingsObserver;
import app.progress.StatusTextFormatter;

import android.accessibilityservice.AccessibilityService;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public final class ProgressAccessService extends AccessibilityService {

    public static final int OVERLAY_TYPE = 0;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ProgressView overlay;
    public WindowManager windowManager;
    public SettingsObserver uriObserver;

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        // Returning early keeps a second connection from adding a second window.
        if (overlay != null) {
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        overlay = new ProgressView(this, true, false);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(220.0f * getResources().getDisplayMetrics().density),
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        params.setTitle("Notik SB Progress Accessibility");
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        try {
            windowManager.addView(overlay, params);
        } catch (RuntimeException e) {
            overlay = null;
            return;
        }
        uriObserver = new SettingsObserver(this, handler, 3);
        getContentResolver().registerContentObserver(RuleSync.statusBarUri, false, uriObserver);
        getContentResolver().registerContentObserver(RuleSync.progressUri, false, uriObserver);
        updateHeight();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        updateHeight();
    }

    @Override
    public void onInterrupt() {}

    @Override
    public void onDestroy() {
        // Null when connection returned early, so nothing was registered.
        if (uriObserver != null) {
            getContentResolver().unregisterContentObserver(uriObserver);
        }
        if (overlay != null) {
            overlay.hide();
            try {
                windowManager.removeViewImmediate(overlay);
            } catch (RuntimeException ignored) {
            }
        }
        overlay = null;
        super.onDestroy();
    }

    public void updateHeight() {
        if (overlay == null) {
            return;
        }
        // The setting is in dp and is converted to pixels: a value of 35 at density 3.0 gives 105
        // px.
        int height = StatusTextFormatter.getIntSetting(StatusTextFormatter.loadSettingsMap(this), "height", 35, 24, 72);
        overlay.height = Math.round(height * getResources().getDisplayMetrics().density);
        overlay.refresh();
    }
}
