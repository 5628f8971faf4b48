/*
 * Ties a ProgressView to an anchor view's window lifetime: attaching redraws it, while detaching
 * unregisters any observer, takes the view down and always drops the anchor from
 * target.windowOverlays.
 */
package app.progress;

import android.database.ContentObserver;
import android.view.View;
import android.view.ViewGroup;

public final class DetachListener implements View.OnAttachStateChangeListener {
    public final ProgressOverlay target;
    public final ProgressView overlay;
    public final ContentObserver observer;
    public final View anchor;
    public final boolean overlayMode;

    public DetachListener(
            ProgressOverlay target,
            ProgressView overlay,
            ProgressObserver observer,
            View anchor,
            boolean overlayMode
    ) {
        this.target = target;
        this.overlay = overlay;
        this.observer = observer;
        this.anchor = anchor;
        this.overlayMode = overlayMode;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        overlay.refresh();
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        // The observer may be null, in which case unregistering is skipped.
        if (observer != null) {
            anchor.getContext().getContentResolver().unregisterContentObserver(observer);
        }
        // In overlay mode the view is neither hidden nor removed from the anchor's view overlay;
        // otherwise the anchor must be a ViewGroup or the cast throws ClassCastException.
        if (!overlayMode) {
            overlay.hide();
            ((ViewGroup) anchor).getOverlay().remove(overlay);
        }
        target.windowOverlays.remove(anchor);
    }
}
