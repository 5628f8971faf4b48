/*
 * Reacts to a view's layout changes in one of four ways chosen by kind, with target cast to match
 * that kind. Kind 0 sizes the activity's scroll view bottom padding to the listened view's height.
 * Kinds 1 to 3 run the target task on every layout pass. Any other kind does nothing.
 */
package app.progress;

import android.view.View;

import app.common.MessageTask;
import cv.nguoiquanli.notiksb.MainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                // New height of the listened view, bottom minus top; for top 1800 and bottom 2000
                // the padding becomes 200.
                int height = bottom - top;
                // Padding is only set when it differs, because setPadding requests a new layout
                // that would fire this listener again.
                if (mainActivity.scrollView.getPaddingBottom() != height) {
                    mainActivity.scrollView.setPadding(0, 0, 0, height);
                    mainActivity.scrollView.setClipToPadding(false);
                    return;
                }
                return;
            case 1:
                ((MessageTask) target).run();
                return;
            case 2:
                ((MessageTask) target).run();
                return;
            case 3:
                ((OverlayLayoutTask) target).run();
                return;
            default:
                return;
        }
    }
}
