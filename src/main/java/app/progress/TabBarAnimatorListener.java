/*
 * Kind 1 ends MainActivity's tab bar animation: once a hide has run out, the bar becomes GONE.
 * A cancelled animation leaves the bar alone: the animation that replaced it decides.
 */
package app.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import cv.nguoiquanli.notiksb.MainActivity;

public final class TabBarAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;
    public boolean cancelled;

    public TabBarAnimatorListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 1: {
                MainActivity activity = (MainActivity) target;
                if (!cancelled && !Boolean.TRUE.equals(activity.barVisible)) activity.tabBar.setVisibility(View.GONE);
                return;
            }
        }
    }
}
