/*
 * Layout-change listener that re-runs StatusBarLayoutManager.layoutRightIcons whenever the view it
 * observes changes layout. The mode decides which stored view is passed as the ViewGroup. Mode 1
 * passes target as the group and group as the third view, and mode 0 passes them the other way
 * round.
 */
package app.progress;

import android.view.View;
import android.view.ViewGroup;

public final class RightIconsLayoutListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final StatusBarLayoutManager owner;
    public final View anchor;
    public final View target;
    public final View group;
    public final int offsetStart;
    public final int offsetEnd;

    /**
     * Overload resolution picks the constructor: a third argument whose static type is ViewGroup
     * selects the other constructor (mode 0), and any other View selects this one (mode 1).
     */
    public RightIconsLayoutListener(StatusBarLayoutManager manager, View anchor, View target, View group, int offsetStart, int offsetEnd) {
        this.mode = 1;
        this.owner = manager;
        this.anchor = anchor;
        this.target = target;
        this.group = group;
        this.offsetStart = offsetStart;
        this.offsetEnd = offsetEnd;
    }

    public RightIconsLayoutListener(StatusBarLayoutManager manager, View anchor, ViewGroup viewgroup, View target, int offsetStart, int offsetEnd) {
        this.mode = 0;
        this.owner = manager;
        this.anchor = anchor;
        this.group = viewgroup;
        this.target = target;
        this.offsetStart = offsetStart;
        this.offsetEnd = offsetEnd;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (mode) {
            default: {
                StatusBarLayoutManager manager = owner;
                View icons = anchor;
                // Mode 1 skips the relayout while the anchor is detached or the target is not a
                // ViewGroup.
                if(icons.isAttachedToWindow() && target instanceof ViewGroup)
                    manager.layoutRightIcons(icons, (ViewGroup) target, group, offsetStart, offsetEnd);
                return;
            }
            case 0: {
                StatusBarLayoutManager manager = owner;
                // Mode 0 casts group without checking, and offsetStart and offsetEnd pass through
                // unchanged in both modes.
                manager.layoutRightIcons(anchor, (ViewGroup) group, target, offsetStart, offsetEnd);
                return;
            }
        }
    }
}
