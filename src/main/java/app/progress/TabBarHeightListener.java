/*
 * Kind 1 follows MainActivity's tab bar animation: each animated value becomes the tab bar's
 * layout height.
 */
package app.progress;

import android.animation.ValueAnimator;
import android.widget.LinearLayout;

import cv.nguoiquanli.notiksb.MainActivity;

public final class TabBarHeightListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public TabBarHeightListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 1: {
                LinearLayout tabBar = ((MainActivity) target).tabBar;
                // The cast expects an animator that produces Integer values. Only kind 1 is
                // handled, so any other kind leaves the bar untouched.
                tabBar.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                // Changing the height in the existing layout params does not trigger a new measure
                // by itself. requestLayout makes the new height apply in the next layout pass.
                tabBar.requestLayout();
                return;
            }
        }
    }
}
