/*
 * Click handler for selecting the notification tab (enabled true) or the other tab (false).
 * Picking the notification tab while the System UI scope is not granted shows a timed warning
 * instead of switching.
 */
package app.progress;

import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;

import cv.nguoiquanli.notiksb.MainActivity;

public final class SystemUiToggleListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean enabled;

    public SystemUiToggleListener(MainActivity mainactivity, boolean enabled) {
        this.activity = mainactivity;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        boolean flag = enabled;
        if(flag && !activity.scopeGranted) {
            activity.pendingWarning = "Cấp phạm vi System UI trong LSPosed rồi khởi động lại System UI.";
            // The warning lasts 5000 ms from now. The MainActionTask posted at 5100 ms runs 100 ms
            // after it has expired.
            activity.warningUntil = SystemClock.uptimeMillis() + 5000;
            activity.updateBanner();
            activity.handler.postDelayed(new MainActionTask(activity, 9), 5100);
            return;
        }
        // Changing tabs resets statusPage to 0, rebuilds the UI and slides in the direction of the
        // new tab.
        if(activity.notificationTab != flag) {
            activity.notificationTab = flag;
            activity.statusPage = 0;
            activity.rebuildUi();
            activity.animatePageSlide(flag);
            return;
        }
        // Tapping the already-selected other tab while on a deeper status page returns to page 0.
        if(!flag && activity.statusPage != 0) {
            activity.statusPage = 0;
            activity.rebuildUi();
            activity.animatePageSlide(false);
        }
    }

}
