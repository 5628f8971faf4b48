/*
 * Runs before every frame to keep the speed overlay matched to the status bar anchor. It copies
 * the clock's text colour and works out whether the overlay should show. When visibility flips, it
 * starts or stops the refresh cycle. While shown, it follows the combined alpha of the status
 * icons.
 */
package app.progress;

import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final View view;
    public final SpeedOverlayView overlay;

    public PreDrawListener(View view, SpeedOverlayView speedOverlayView) {
        this.view = view;
        this.overlay = speedOverlayView;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        SpeedOverlayView speedOverlayView = this.overlay;
        View view = speedOverlayView.anchor;
        // Nothing runs once the view has left the window, but true is still returned so drawing is
        // never blocked.
        if (this.view.isAttachedToWindow()) {
            TextView findClockView = SpeedOverlayView.findClockView(view);
            int currentTextColor;
            if (findClockView == null) {
                // Without a clock, -1 is used as the colour, and a redraw happens only when the
                // cached colour changes.
                currentTextColor = -1;
            } else {
                currentTextColor = findClockView.getCurrentTextColor();
            }
            if (currentTextColor != speedOverlayView.cachedColor) {
                speedOverlayView.cachedColor = currentTextColor;
                speedOverlayView.invalidate();
            }
            boolean isSettingEnabled = StatusTextFormatter.isSettingEnabled(speedOverlayView.settings, "network_enabled");
            boolean z = false;
            // Visibility needs network_enabled set, the overlay not suspended, and the anchor
            // shown with alpha above 0.01. When status icons exist, their chain must also be
            // visible. Otherwise the overlay shows if there is no clock or the clock's chain is
            // visible.
            if (isSettingEnabled && !speedOverlayView.suspended && view.isShown() && view.getAlpha() > 0.01f) {
                TextView clockView = SpeedOverlayView.findClockView(view);
                View findStatusIcons = SpeedOverlayView.findStatusIcons(view);
                if (findStatusIcons != null) {
                    if (speedOverlayView.isChainVisible(findStatusIcons)) {
                        z = true;
                    }
                } else if (clockView == null || speedOverlayView.isChainVisible(clockView)) {
                    z = true;
                }
            }
            if (speedOverlayView.shown != z) {
                speedOverlayView.setShown(z);
                // A pending refresh is cancelled on both transitions, so a hide stops sampling and
                // a show never leaves two refreshes queued.
                speedOverlayView.handler.removeCallbacks(speedOverlayView.refreshTask);
                if (z) {
                    // Resetting to 0 makes the immediate sample start a fresh interval instead of
                    // measuring across the hidden period.
                    speedOverlayView.lastSampleTime = 0L;
                    speedOverlayView.sampleTraffic();
                    speedOverlayView.scheduleNext();
                }
            }
            if (z && speedOverlayView.shown) {
                // Combine the alpha of the status icons and all their parents up to the anchor
                View findStatusIcons2 = SpeedOverlayView.findStatusIcons(view);
                float alpha = view.getAlpha();
                // The loop stops at the anchor, whose alpha is already counted, or at the root if
                // the icons are not under it. With anchor 1.0, icons 0.5 and one parent at 0.8,
                // the result is 0.4.
                while (findStatusIcons2 != null && findStatusIcons2 != view) {
                    alpha *= findStatusIcons2.getAlpha();
                    ViewParent parent = findStatusIcons2.getParent();
                    if (parent instanceof View) {
                        findStatusIcons2 = (View) parent;
                    } else {
                        findStatusIcons2 = null;
                    }
                }
                // Small differences are ignored to avoid resetting alpha every frame. A running
                // animation is cancelled first so it cannot overwrite the new value.
                if (Math.abs(speedOverlayView.getAlpha() - alpha) > 0.03f) {
                    speedOverlayView.animate().cancel();
                    speedOverlayView.setAlpha(alpha);
                }
            }
        }
        return true;
    }
}
