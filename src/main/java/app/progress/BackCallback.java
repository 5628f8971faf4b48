/*
 * Drives the activity's predictive back gesture. Start and progress events both pass the BackEvent
 * to MainActivity.applyBackProgress, so the first frame already shows the gesture's effect. A
 * cancel animates the header layout and scroll view back to identity over 220 ms. A completed
 * gesture first resets the page transform and then runs the activity's back handling.
 */
package app.progress;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

import cv.nguoiquanli.notiksb.MainActivity;

public final class BackCallback implements OnBackAnimationCallback {
    public final MainActivity activity;

    public BackCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.window.OnBackAnimationCallback
    public final void onBackCancelled() {
        MainActivity activity = this.activity;
        LinearLayout layout = activity.headerLayout;
        ScrollView scrollView = activity.scrollView;
        // Both views get the same animation, so they return together from wherever the last
        // progress event left them.
        View[] views = {layout, scrollView};
        // Animate both views back to their resting state
        for (int i = 0; i < 2; i++) {
            views[i].animate().translationX(0.0f).scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(220L).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    @Override // android.window.OnBackAnimationCallback
    public final void onBackInvoked() {
        MainActivity activity = this.activity;
        // Clears the gesture transform before handleBack, so the next page is not drawn with the
        // leftover offset or scale.
        activity.resetPageTransform();
        activity.handleBack();
    }

    @Override // android.window.OnBackAnimationCallback
    public final void onBackProgressed(BackEvent backEvent) {
        MainActivity.applyBackProgress(this.activity, backEvent);
    }

    @Override // android.window.OnBackAnimationCallback
    public final void onBackStarted(BackEvent backEvent) {
        MainActivity.applyBackProgress(this.activity, backEvent);
    }
}
