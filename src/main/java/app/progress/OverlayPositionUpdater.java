/*
 * Before each frame of a tracked view, drops stale pairings and, throttled per view, retries the
 * owner's left and right layouts. Clearing a view from leftLaidOut or rightAttached makes that side
 * eligible again. leftRetryAt and rightRetryAt hold the earliest time each side may be tried next.
 */
package app.progress;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Map;

public final class OverlayPositionUpdater implements ViewTreeObserver.OnPreDrawListener {
    public final StatusBarLayoutManager owner;
    public final View view;

    public OverlayPositionUpdater(StatusBarLayoutManager owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        // A detached view is skipped, but the listener stays registered.
        if (!view.isAttachedToWindow()) {
            return true;
        }
        // A copy of the entries allows removing from groupPairs mid-loop.
        for (Map.Entry<View, View[]> entry : new ArrayList<>(owner.groupPairs.entrySet())) {
            View[] targets = entry.getValue();
            View single = entry.getKey();
            if (single != null && targets[0] == view && (!single.isAttachedToWindow() || !targets[1].isAttachedToWindow())) {
                owner.groupPairs.remove(single);
                owner.leftLaidOut.remove(view);
            }
        }
        View[] rightPair = owner.rightLaidOut.get(view);
        if (rightPair != null && (!rightPair[0].isAttachedToWindow() || !rightPair[1].isAttachedToWindow())) {
            owner.rightLaidOut.remove(view);
            owner.rightAttached.remove(view);
        }
        // Each side is re-laid out at most once every 250 ms per view.
        long now = SystemClock.uptimeMillis();
        // Example: at now=1000 with no entry, leftRetryAt becomes 1250 and attachLeftLayout runs. A
        // frame at 1100 is skipped, and from 1250 on it may run again if the view is still absent
        // from leftLaidOut.
        if (StatusTextFormatter.isSettingEnabled(owner.settings, "left") && !owner.leftLaidOut.containsKey(view) && now >= owner.leftRetryAt.getOrDefault(view, 0L).longValue()) {
            owner.leftRetryAt.put(view, Long.valueOf(now + 250));
            owner.attachLeftLayout(view);
        }
        if (StatusTextFormatter.isSettingEnabled(owner.settings, "right") && !owner.rightAttached.containsKey(view) && now >= owner.rightRetryAt.getOrDefault(view, 0L).longValue()) {
            owner.rightRetryAt.put(view, Long.valueOf(now + 250));
            // Only a true result marks the right side done; a false result is retried after 250
            // ms.
            if (owner.attachRightLayout(view)) {
                owner.rightAttached.put(view, Boolean.TRUE);
            }
        }
        return true;
    }
}
