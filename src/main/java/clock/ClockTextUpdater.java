/*
 * Rewrites the status bar clock's text through StatusBarLayoutManager.updateClockText while the
 * clock is attached, and posts itself again at the start of the next second when that text shows
 * seconds, or of the next minute otherwise. AttachListener kind 1 posts it on attach and removes it
 * on detach, and a settings change (DispatchTask 8) runs it at once, so a new step applies from
 * then; a detached clock is left alone and not reposted.
 */
package clock;

import android.widget.TextView;

import app.progress.StatusBarLayoutManager;
import app.progress.StatusTextFormatter;

import java.util.Map;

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
        long step = showsSeconds(owner.settings) ? 1_000L : 60_000L;
        owner.mainHandler.postDelayed(this, step - System.currentTimeMillis() % step);
    }

    /**
     * Whether updateClockText's text has seconds: clock_seconds in the fixed modes, or an s outside
     * [brackets] in the custom clock or date pattern, which formatPattern reads as seconds.
     */
    static boolean showsSeconds(Map<String, String> values) {
        String mode = values.getOrDefault("clock_mode", values.containsKey("format") ? "custom" : "on");
        String patterns = "custom".equals(mode) ? values.getOrDefault("clock_custom", values.getOrDefault("format", "HH:mm"))
                : !"off".equals(mode) && StatusTextFormatter.isSettingEnabled(values, "clock_seconds") ? "ss" : "";
        if (!"off".equals(values.getOrDefault("date_position", "off")) && "custom".equals(values.get("date_style"))) {
            patterns += "\n" + values.getOrDefault("date_custom", "EE dd/MM");
        }
        return patterns.replaceAll("\\[[^\\]\\n]*]", "").contains("s");
    }
}
