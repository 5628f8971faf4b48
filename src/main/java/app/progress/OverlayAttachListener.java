/*
 * Ties a ProgressView drawn in a parent's view overlay to an anchor view's window lifetime:
 * attaching redraws it and detaching tears it down.
 */
package app.progress;

import android.view.View;
import android.view.ViewGroup;

public final class OverlayAttachListener implements View.OnAttachStateChangeListener {
    public final ProgressOverlay target;
    public final ProgressView overlay;
    public final View anchor;
    public final ProgressObserver observer;
    public final ViewGroup parent;

    public OverlayAttachListener(
            ProgressOverlay target,
            ProgressView overlay,
            ViewGroup anchor,
            ProgressObserver observer,
            ViewGroup parent
    ) {
        this.target = target;
        this.overlay = overlay;
        this.anchor = anchor;
        this.observer = observer;
        this.parent = parent;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        overlay.refresh();
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        // Teardown first stops content updates, then removes the view from the parent's overlay,
        // hides it and drops the anchor's entry from target.rootOverlays.
        anchor.getContext().getContentResolver().unregisterContentObserver(observer);
        parent.getOverlay().remove(overlay);
        overlay.hide();
        target.rootOverlays.remove(anchor);
    }
}
