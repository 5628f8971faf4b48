/*
 * Kind 1 ends MainActivity's tab bar animation: once a hide has run out, the bar becomes GONE.
 * rebuildUi sets barVisible before it cancels a running animation, so a cancelled hide whose bar is
 * being shown again leaves the bar visible.
 */
package app.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import cv.nguoiquanli.notiksb.MainActivity;

public final class TabBarAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    public TabBarAnimatorListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 1: {
                MainActivity activity = (MainActivity) target;
                if (!Boolean.TRUE.equals(activity.barVisible)) activity.tabBar.setVisibility(View.GONE);
                return;
            }
        }
    }
}
