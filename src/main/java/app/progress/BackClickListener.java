/*
 * Click handler that runs the supplied action and then has MainActivity slide the page back with
 * animatePageSlide(false).
 */
package app.progress;

import android.view.View;

import cv.nguoiquanli.notiksb.MainActivity;

public final class BackClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Runnable action;

    public BackClickListener(MainActivity mainactivity, Runnable runnable) {
        this.activity = mainactivity;
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        // The action runs before the slide starts, so any state it changes is already in place
        // when the page animates.
        action.run();
        activity.animatePageSlide(false);
    }
}
