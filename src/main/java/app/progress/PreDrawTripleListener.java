/*
 * Before every frame, reruns owner.layoutRightIcons with a fixed anchor, container, target and
 * offsets while all three views stay attached. Once any of them detaches, it removes itself from
 * the window's observer, taken from the container while it was attached. From then on it stops firing instead of laying out views that are
 * gone.
 */
package app.progress;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public final class PreDrawTripleListener implements ViewTreeObserver.OnPreDrawListener {

    public final int kind;
    public final StatusBarLayoutManager owner;
    public final View anchor;
    public final ViewGroup container;
    public final View target;
    /**
     * The offsets are passed through unchanged on every call; nothing here recomputes them.
     */
    public final int offsetX;
    public final int offsetY;
    /**
     * The window's observer: a detached container hands out a separate one that never held this
     * listener.
     */
    public ViewTreeObserver observer;

    public PreDrawTripleListener(StatusBarLayoutManager owner, View anchor, ViewGroup container, View target, int offsetX, int offsetY, int i) {
        this.kind = i;
        this.owner = owner;
        this.anchor = anchor;
        this.container = container;
        this.target = target;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public boolean onPreDraw() {
        switch (this.kind) {
            case 0:
                // isAlive holds the anchor's attachment state, not the liveness of an observer.
                boolean isAlive = this.anchor.isAttachedToWindow();
                ViewGroup viewGroup = this.container;
                if (!isAlive || !viewGroup.isAttachedToWindow() || !this.target.isAttachedToWindow()) {
                    ViewTreeObserver observer = this.observer != null ? this.observer : viewGroup.getViewTreeObserver();
                    // Removing a listener from a dead observer throws IllegalStateException, so
                    // liveness is checked first.
                    if (observer.isAlive()) {
                        observer.removeOnPreDrawListener(this);
                    }
                    // true lets the current frame draw even when tracking stops.
                    return true;
                }
                this.observer = viewGroup.getViewTreeObserver();
                this.owner.layoutRightIcons(this.anchor, this.container, this.target, this.offsetX, this.offsetY);
                return true;
            // Any kind other than 0 takes the same steps as case 0.
            default:
                boolean isAlive2 = this.anchor.isAttachedToWindow();
                ViewGroup viewGroup2 = this.container;
                if (!isAlive2 || !viewGroup2.isAttachedToWindow() || !this.target.isAttachedToWindow()) {
                    ViewTreeObserver observer2 = this.observer != null ? this.observer : viewGroup2.getViewTreeObserver();
                    if (observer2.isAlive()) {
                        observer2.removeOnPreDrawListener(this);
                    }
                    return true;
                }
                this.observer = viewGroup2.getViewTreeObserver();
                this.owner.layoutRightIcons(this.anchor, this.container, this.target, this.offsetX, this.offsetY);
                return true;
        }
    }
}
