/*
 * Click listener that performs no action; it only reads MainActivity.current and discards
 * it.
 */
package app.progress;

import android.view.View;

import cv.nguoiquanli.notiksb.MainActivity;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        MainActivity currentActivity = MainActivity.current;
    }
}
