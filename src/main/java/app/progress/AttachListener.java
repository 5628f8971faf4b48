/*
 * Ties work to a view's window attachment, with kind choosing what owner and target hold. Kind 0
 * only cancels the activity's pending ResetStatusBarTask on detach. Kind 1 posts its task on
 * attach and removes it on detach, so it never runs for a view that has left the window. Other
 * kinds act only on attach.
 */
package app.progress;

import android.view.View;
import android.view.ViewGroup;

import app.support.PostedTask;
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
                ((StatusBarLayoutManager) this.owner).mainHandler.post((PostedTask) this.target);
                return;
            default:
                // Casts target and owner to the fragment library types shown. It calls k() on the
                // target, then e() on the result of i_2.f for the parent of the fragment's E view.
                androidx.fragment.app.L_2 manager = (androidx.fragment.app.L_2) this.target;
                androidx.fragment.app.r_2 fragment = manager.c;
                manager.k();
                androidx.fragment.app.i_2.f((ViewGroup) fragment.E.getParent(), ((androidx.fragment.app.v_2) this.owner).a.D()).e();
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
                ((StatusBarLayoutManager) this.owner).mainHandler.removeCallbacks((PostedTask) this.target);
                return;
            default:
                return;
        }
    }
}
