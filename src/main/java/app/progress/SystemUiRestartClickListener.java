/*
 * Handles a click in one of two ways, chosen at construction. With lsposedMode it shows a
 * five-second warning and then posts MainActionTask(activity, 9); otherwise it switches the
 * activity to page mode with a slide animation.
 */
package app.progress;

import android.os.SystemClock;
import android.view.View;

import cv.nguoiquanli.notiksb.MainActivity;

public final class SystemUiRestartClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean lsposedMode;
    public final int mode;

    public SystemUiRestartClickListener(MainActivity activity, boolean lsposedMode, int mode) {
        this.activity = activity;
        this.lsposedMode = lsposedMode;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        if (lsposedMode) {
            activity.pendingWarning = "Cấp phạm vi System UI trong LSPosed rồi khởi động lại System UI.";
            activity.warningUntil = SystemClock.uptimeMillis() + 5000;
            activity.updateBanner();
            // Posted 5100 ms ahead, which is 100 ms after warningUntil passes.
            activity.handler.postDelayed(new MainActionTask(activity, 9), 5100);
            return;
        }

        // statusPage is set before rebuildUi so that the rebuilt UI reflects the new page.
        activity.statusPage = mode;
        activity.rebuildUi();
        activity.animatePageSlide(true);
    }
}
