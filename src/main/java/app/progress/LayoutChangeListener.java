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

    public LayoutChangeListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        int i9 = this.kind;
        Object obj = this.target;
        switch (i9) {
            case 0:
                MainActivity mainActivity = (MainActivity) obj;
                // New height of the listened view, bottom minus top; for top 1800 and bottom 2000
                // the padding becomes 200.
                int i10 = i4 - i2;
                // Padding is only set when it differs, because setPadding requests a new layout
                // that would fire this listener again.
                if (mainActivity.scrollView.getPaddingBottom() != i10) {
                    mainActivity.scrollView.setPadding(0, 0, 0, i10);
                    mainActivity.scrollView.setClipToPadding(false);
                    return;
                }
                return;
            case 1:
                ((MessageTask) obj).run();
                return;
            case 2:
                ((MessageTask) obj).run();
                return;
            case 3:
                ((OverlayLayoutTask) obj).run();
                return;
            default:
                return;
        }
    }
}
