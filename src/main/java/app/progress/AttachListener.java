/*
 * Ties work to a view's window attachment, with kind choosing what owner and target hold. Kind 0
 * only cancels the activity's pending ResetStatusBarTask on detach. Kind 1 posts its task on
 * attach and removes it on detach, so it never runs for a view that has left the window.
 */
package app.progress;

import android.view.View;

import clock.ClockTextUpdater;
import cv.nguoiquanli.notiksb.MainActivity;

public final class AttachListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final Object owner;
    public final Object target;

    public AttachListener(Object obj, int i, Object obj2) {
        this.kind = i;
        this.owner = obj;
        this.target = obj2;
    }

    private void attachedNoop(View view) {
    }

    private void detachedNoop(View view) {
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        switch (this.kind) {
            case 0:
                return;
            case 1:
                ((StatusBarLayoutManager) this.owner).mainHandler.post((ClockTextUpdater) this.target);
                return;
            default:
                return;
        }
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        switch (this.kind) {
            case 0:
                ((MainActivity) this.owner).handler.removeCallbacks((ResetStatusBarTask) this.target);
                return;
            case 1:
                ((StatusBarLayoutManager) this.owner).mainHandler.removeCallbacks((ClockTextUpdater) this.target);
                return;
            default:
                return;
        }
    }
}
