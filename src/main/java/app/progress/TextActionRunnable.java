/*
 * Runnable that asks MainActivity to scroll the given EditText into view. Modes 0, 1 and every
 * other value make the same call, so the mode does not change the outcome.
 */
package app.progress;

import android.widget.EditText;

import cv.nguoiquanli.notiksb.MainActivity;

public final class TextActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final EditText text;

    public TextActionRunnable(MainActivity mainactivity, EditText edittext, int mode) {
        this.mode = mode;
        this.activity = mainactivity;
        this.text = edittext;
    }

    @Override
    public final void run() {
        switch (mode) {
            default:
            activity.scrollFieldIntoView(text);
            return;
            case 1:
            activity.scrollFieldIntoView(text);
            return;
            case 0:
            activity.scrollFieldIntoView(text);
            return;
        }
    }

}
