/*
 * Undoes, on detach, every registration made for one speed overlay and its anchor. On attach it
 * only refreshes the overlay. It holds each listener, the tree observer and the settings observer
 * so the exact instances can be unregistered.
 */
package app.progress;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public final class AttachCleanup implements View.OnAttachStateChangeListener {
    public final View anchor;
    public final SettingsObserver contentObserver;
    public final LayoutChangeListener layoutListener;
    public final OverlayCoordinator owner;
    public final ViewTreeObserver observer;
    public final PreDrawListener preDrawListener;
    public final SpeedOverlayView state;

    public AttachCleanup(OverlayCoordinator overlayCoordinator, SpeedOverlayView speedOverlayView, View view, LayoutChangeListener layoutChangeListener, ViewTreeObserver viewTreeObserver, PreDrawListener preDrawListener, SettingsObserver settingsObserver) {
        this.owner = overlayCoordinator;
        this.state = speedOverlayView;
        this.anchor = view;
        this.layoutListener = layoutChangeListener;
        this.observer = viewTreeObserver;
        this.preDrawListener = preDrawListener;
        this.contentObserver = settingsObserver;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        this.state.refresh();
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        this.anchor.removeOnLayoutChangeListener(this.layoutListener);
        // The stored ViewTreeObserver may have died when the view re-attached, and removing from a
        // dead observer throws. In that case the anchor's current observer is used.
        if (this.observer.isAlive()) {
            this.observer.removeOnPreDrawListener(this.preDrawListener);
        } else if (this.anchor.getViewTreeObserver().isAlive()) {
            this.anchor.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
        }
        // The listener removes itself, so a later detach does not run this cleanup again.
        this.anchor.removeOnAttachStateChangeListener(this);
        // Drops any queued refresh so the overlay stops sampling once detached.
        this.state.handler.removeCallbacks(this.state.refreshTask);
        this.anchor.getContext().getContentResolver().unregisterContentObserver(this.contentObserver);
        ((ViewGroup) this.anchor).getOverlay().remove(this.state);
        // Removes the anchor from the owner's views after the overlay has left the anchor's view
        // overlay.
        this.owner.views.remove(this.anchor);
    }
}
