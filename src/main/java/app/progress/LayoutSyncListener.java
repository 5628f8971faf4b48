/*
 * Layout-change listener that calls StatusBarLayoutManager.updateBatteryOverlay with its two
 * stored views each time the observed view's layout changes.
 */
package app.progress;

import android.view.View;

public final class LayoutSyncListener implements View.OnLayoutChangeListener {
    public final StatusBarLayoutManager owner;
    public final View first;
    public final View second;

    public LayoutSyncListener(StatusBarLayoutManager manager, View first, View second) {
        this.owner = manager;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The new and old bounds are ignored; only the two views fixed by the constructor are
        // passed, in that order.
        owner.updateBatteryOverlay(first, second);
    }
}
