/*
 * Applies a status-bar visibility change to a ProgressOverlay, but only for the display that its
 * view group is on. It records the visibility, sets fullscreen to true and redraws the
 * ProgressView when one exists.
 */
package app.progress;

import android.view.View;

public final class DisplayCheckTask implements Runnable {
    public final ProgressOverlay target;
    public final int displayId;
    public final int visibility;

    public DisplayCheckTask(ProgressOverlay target, int displayId, int visibility) {
        this.target = target;
        this.displayId = displayId;
        this.visibility = visibility;
    }

    @Override
    public final void run() {
        ProgressOverlay progressOverlay = target;
        int requestedDisplayId = displayId;
        int requestedVisibility = visibility;
        View attachedGroup = progressOverlay.attachedGroup;
        // Only apply updates meant for the display this overlay is attached to.
        if (attachedGroup == null
                || attachedGroup.getDisplay() == null
                || attachedGroup.getDisplay().getDisplayId() == requestedDisplayId) {
            // An overlay with no attached group, or whose group has no display yet, accepts the
            // update whatever the display id.
            progressOverlay.visibilityState = requestedVisibility;
            progressOverlay.fullscreen = true;
            ProgressView progressView = progressOverlay.overlay;
            if (progressView != null) {
                // A visibility of zero marks the status bar as shown.
                progressView.checkFullscreen = requestedVisibility == 0;
                progressView.refresh();
            }
        }
    }
}
