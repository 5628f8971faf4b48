/*
 * Before every frame, reruns owner.layoutRightIcons with a fixed anchor, container, target and
 * offsets while all three views stay attached. Once any of them detaches, it removes itself from
 * the container's observer. From then on it stops firing instead of laying out views that are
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
                    // Removing a listener from a dead observer throws IllegalStateException, so
                    // liveness is checked first.
                    if (viewGroup.getViewTreeObserver().isAlive()) {
                        viewGroup.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    // true lets the current frame draw even when tracking stops.
                    return true;
                }
                this.owner.layoutRightIcons(this.anchor, this.container, this.target, this.offsetX, this.offsetY);
                return true;
            // Any kind other than 0 takes the same steps as case 0.
            default:
                boolean isAlive2 = this.anchor.isAttachedToWindow();
                ViewGroup viewGroup2 = this.container;
                if (!isAlive2 || !viewGroup2.isAttachedToWindow() || !this.target.isAttachedToWindow()) {
                    if (viewGroup2.getViewTreeObserver().isAlive()) {
                        viewGroup2.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
                this.owner.layoutRightIcons(this.anchor, this.container, this.target, this.offsetX, this.offsetY);
                return true;
        }
    }
}
