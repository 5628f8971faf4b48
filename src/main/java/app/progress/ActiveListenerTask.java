/*
 * Runnable that calls refreshProgress on the given ActiveListener, so the refresh runs on
 * whichever thread executes it.
 */
package app.progress;

import cv.nguoiquanli.notiksb.ActiveListener;

public final class ActiveListenerTask implements Runnable {
    public final int kind;
    public final ActiveListener listener;

    public ActiveListenerTask(ActiveListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> listener.refreshProgress();
            default -> listener.refreshProgress();
        }
    }
}
