/*
 * Turns a touch on a view into an 800 ms press-and-hold that runs longPressTask. The press time
 * and fired flag are shared through single-element arrays, and scheduling goes through
 * activity.handler.
 */
package app.progress;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cv.nguoiquanli.notiksb.MainActivity;

public final class LongPressTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final long[] downTime;
    public final boolean[] longPressFired;
    public final ResetStatusBarTask longPressTask;

    public LongPressTouchListener(MainActivity activity, long[] downTime, boolean[] longPressFired, ResetStatusBarTask longPressTask) {
        this.activity = activity;
        this.downTime = downTime;
        this.longPressFired = longPressFired;
        this.longPressTask = longPressTask;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        Handler handler = activity.handler;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime[0] = SystemClock.uptimeMillis();
            longPressFired[0] = false;
            // Stops scrolling parents from taking over the gesture while it is held.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            handler.postDelayed(longPressTask, 800);
            v.setPressed(true);
            return true;
        }
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }
        handler.removeCallbacks(longPressTask);
        // A release after 800 ms whose posted task has not yet run still fires it, while a cancel
        // never does.
        if (action == MotionEvent.ACTION_UP && !longPressFired[0] && SystemClock.uptimeMillis() - downTime[0] >= 800) {
            longPressTask.run();
        }
        v.setPressed(false);
        v.getParent().requestDisallowInterceptTouchEvent(false);
        return true;
    }
}
