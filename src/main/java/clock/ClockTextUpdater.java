/*
 * Rewrites the status bar clock's text through StatusBarLayoutManager.updateClockText while the
 * clock is attached, and posts itself again at the start of the next second when clock_seconds is
 * on, or of the next minute otherwise. AttachListener kind 1 posts it on attach and removes it on
 * detach; a detached clock is left alone and not reposted.
 */
package clock;

import android.widget.TextView;

import app.progress.StatusBarLayoutManager;
import app.progress.StatusTextFormatter;

public final class ClockTextUpdater implements Runnable {
    public final StatusBarLayoutManager owner;
    public final TextView clock;

    public ClockTextUpdater(StatusBarLayoutManager owner, TextView clock) {
        this.owner = owner;
        this.clock = clock;
    }

    @Override
    public void run() {
        if (!clock.isAttachedToWindow()) {
            return;
        }
        // Removing first keeps one pending run when both the attach listener and the layout
        // manager have posted this task.
        owner.mainHandler.removeCallbacks(this);
        owner.updateClockText(clock);
        // Example: at 10:15:42.300 with seconds off, the next run is 17.7 s later, at 10:16:00.
        long step = StatusTextFormatter.isSettingEnabled(owner.settings, "clock_seconds") ? 1_000L : 60_000L;
        owner.mainHandler.postDelayed(this, step - System.currentTimeMillis() % step);
    }
}
