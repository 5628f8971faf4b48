/*
 * ContentObserver that sends each content change to a refresh specific to its owner, chosen by the
 * kind fixed at construction. The owner is stored as Object and cast on every change, so the kind
 * and the owner type must match or onChange throws ClassCastException.
 */
package app.progress;

import android.database.ContentObserver;
import android.os.Handler;

import cv.nguoiquanli.notiksb.MainActivity;
import cv.nguoiquanli.notiksb.ProgressAccessService;

public final class SettingsObserver extends ContentObserver {
    public final int kind;
    public final Object owner;

    public SettingsObserver(Object owner, Handler handler, int kind) {
        super(handler);
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Shortcut for kind 2, the only kind whose owner is a SpeedOverlayView.
     */
    public SettingsObserver(Handler handler, SpeedOverlayView speedOverlayView) {
        this(speedOverlayView, handler, 2);
    }

    @Override
    public final void onChange(boolean selfChange) {
        switch (kind) {
            case 0 -> ((ProgressManager) owner).updateOverlay();
            case 1 -> {
                MainActivity mainActivity = (MainActivity) owner;
                mainActivity.checkRestartPending();
                mainActivity.refreshScopeState();
            }
            case 2 -> ((SpeedOverlayView) owner).refresh();
            case 3 -> ((ProgressAccessService) owner).updateHeight();
            // Every kind other than 0 to 3 expects a ProgressOverlay and skips the redraw while
            // its ProgressView is still null.
            default -> {
                ProgressOverlay progressOverlay = (ProgressOverlay) owner;
                ProgressView progressView = progressOverlay.overlay;
                if (progressView != null) {
                    progressView.refresh();
                }
            }
        }
    }
}
