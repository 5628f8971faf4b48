/*
 * Before each frame, updates a battery overlay from two views through the owner's
 * updateBatteryOverlay. It unregisters itself once either view leaves the window.
 */
package app.progress;

import android.view.View;
import android.view.ViewTreeObserver;

public final class PreDrawViewPairListener implements ViewTreeObserver.OnPreDrawListener {

    public final int kind;
    public final StatusBarLayoutManager owner;
    public final View first;
    public final View second;
    /**
     * The window's observer, taken while both views are attached: once first is detached, its
     * getViewTreeObserver hands out a separate one that never held this listener.
     */
    public ViewTreeObserver observer;

    public PreDrawViewPairListener(StatusBarLayoutManager owner, View first, View second, int i) {
        this.kind = i;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean onPreDraw() {
        // kind is fixed at construction, and each branch does the same detach check and update.
        switch (this.kind) {
            case 0:
                View first = this.first;
                // If either view is detached, tracking ends and the listener is removed from the
                // window's observer.
                if (!first.isAttachedToWindow() || !this.second.isAttachedToWindow()) {
                    ViewTreeObserver observer = this.observer != null ? this.observer : first.getViewTreeObserver();
                    // Removing a listener from a dead ViewTreeObserver throws
                    // IllegalStateException, hence the isAlive check.
                    if (observer.isAlive()) {
                        observer.removeOnPreDrawListener(this);
                    }
                    // Returning true lets the current frame draw even when tracking stops.
                    return true;
                }
                this.observer = first.getViewTreeObserver();
                this.owner.updateBatteryOverlay(first, this.second);
                return true;
            default:
                View first2 = this.first;
                if (!first2.isAttachedToWindow() || !this.second.isAttachedToWindow()) {
                    ViewTreeObserver observer2 = this.observer != null ? this.observer : first2.getViewTreeObserver();
                    if (observer2.isAlive()) {
                        observer2.removeOnPreDrawListener(this);
                    }
                    return true;
                }
                this.observer = first2.getViewTreeObserver();
                this.owner.updateBatteryOverlay(first2, this.second);
                return true;
        }
    }
}
