/*
 * Cleans up a view's tracking when it leaves the window, in one of two modes chosen at
 * construction. Mode 0 undoes the battery overlay, with state holding the View whose overlay
 * carries the drawable. Any other mode unregisters the OverlayPositionUpdater held in state and
 * removes the view from every tracking map of the owner, then removes itself from the view.
 */
package app.progress;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;

public final class AttachStateListener implements View.OnAttachStateChangeListener {

    public final int mode;
    public final StatusBarLayoutManager owner;
    public final View view;
    /**
     * Its runtime type depends on mode: a View for mode 0 and an OverlayPositionUpdater otherwise.
     * The casts below throw ClassCastException on a mismatch.
     */
    public final Object state;

    public AttachStateListener(StatusBarLayoutManager owner, View view, Object state, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.view = view;
        this.state = state;
    }

    @Override
    public void onViewAttachedToWindow(View attached) {
    }

    @Override
    public void onViewDetachedFromWindow(View detached) {
        switch (mode) {
            case 0:
                // Strip the battery overlay from its container and reset the view's alpha.
                ReflectiveSizeDrawable overlay = (ReflectiveSizeDrawable) owner.batteryDrawables.remove(view);
                if (overlay != null) {
                    ((View) state).getOverlay().remove(overlay);
                    overlay.restoreOriginal();
                }
                // Alpha is reset even when no overlay was stored for the view.
                view.setAlpha(1f);
                return;
            default:
                StatusBarLayoutManager layout = owner;
                // Removing from a dead observer throws IllegalStateException, hence the check.
                if (view.getViewTreeObserver().isAlive()) {
                    view.getViewTreeObserver().removeOnPreDrawListener((OverlayPositionUpdater) state);
                }
                layout.trackedViews.remove(view);
                layout.leftLaidOut.remove(view);
                layout.rightAttached.remove(view);
                layout.rightLaidOut.remove(view);
                layout.leftRetryAt.remove(view);
                layout.rightRetryAt.remove(view);
                // Drop every pair whose first view is the detached one.
                for (Map.Entry<View, View[]> entry : new ArrayList<>(layout.groupPairs.entrySet())) {
                    if (entry.getValue()[0] == view) {
                        layout.groupPairs.remove(entry.getKey());
                    }
                }
                layout.observedViews.remove(view);
                // A later attach starts the panel afresh (MessageTask kind 6) with a new listener.
                view.removeOnAttachStateChangeListener(this);
                return;
        }
    }
}
