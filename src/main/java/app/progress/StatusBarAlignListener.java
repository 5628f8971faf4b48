/*
 * Runs a per-frame alignment pass as a pre-draw listener that keeps a status bar label and icon
 * view vertically positioned against an anchor view. It is tied to a StatusBarLayoutManager that
 * holds the shared caches. Each pass repositions the label and icon, updates the icon's clip
 * width, and lays out notification icons when the icon view is that container. It then aligns the
 * first visible notification icon and the primary ongoing-activity chip. When any of the three
 * views leaves the window, the listener unregisters itself and drops its entries from the
 * manager's maps.
 */
package app.progress;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class StatusBarAlignListener implements ViewTreeObserver.OnPreDrawListener {
    public final StatusBarLayoutManager owner;
    public final View anchorView;
    public final TextView labelView;
    public final View iconView;
    public final int dir;
    public final int gap;
    public final int inset;

    public StatusBarAlignListener(StatusBarLayoutManager owner, View anchorView, TextView labelView, View iconView, int dir, int gap, int inset) {
        this.owner = owner;
        this.anchorView = anchorView;
        this.labelView = labelView;
        this.iconView = iconView;
        this.dir = dir;
        this.gap = gap;
        this.inset = inset;
    }

    @Override
    public final boolean onPreDraw() {
        if (!this.anchorView.isAttachedToWindow() || !this.labelView.isAttachedToWindow() || !this.iconView.isAttachedToWindow()) {
            // removeOnPreDrawListener on a dead observer throws IllegalStateException, hence the
            // isAlive check; returning true still lets this frame draw.
            if (this.anchorView.getViewTreeObserver().isAlive()) {
                this.anchorView.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            this.owner.groupPairs.remove(this.iconView);
            this.owner.leftLaidOut.remove(this.anchorView);
            return true;
        }
        // With a visible icon the label shifts by -(dir*gap) - inset, so dir 1, gap 8 and inset 1
        // give -9; without one it uses -inset and half the text height.
        float yRight = (StatusBarLayoutManager.hasVisibleIcon(this.iconView) ? StatusBarLayoutManager.computeTranslationY(this.anchorView, this.labelView, -this.dir * this.gap - this.inset) : StatusBarLayoutManager.computeOffsetY(this.anchorView, this.labelView, -this.inset, StatusBarLayoutManager.halfTextHeight(this.labelView)));
        // The 0.5 px tolerance avoids setting an unchanged translation, which would invalidate the
        // view and schedule another pre-draw pass.
        if (Math.abs(this.labelView.getTranslationY() - yRight) > 0.5f) {
            this.labelView.setTranslationY(yRight);
        }
        // The icon gets the mirrored offset dir*gap - inset, which is 7 in the same
        // example.
        float yLeft = StatusBarLayoutManager.computeTranslationY(this.anchorView, this.iconView, this.dir * this.gap - this.inset);
        if (Math.abs(this.iconView.getTranslationY() - yLeft) > 0.5f) {
            this.iconView.setTranslationY(yLeft);
        }
        this.owner.applyIconClipWidth(this.iconView, this.anchorView, this.labelView, false);
        // Matched by class name rather than by type, so any ViewGroup whose class name contains
        // that text gets the notification icon layout.
        if ((this.iconView instanceof ViewGroup) && this.iconView.getClass().getName().contains("NotificationIconContainer")) {
            this.owner.layoutNotificationIcons((ViewGroup) this.iconView);
        }
        WeakHashMap<View, ViewGroup> weakHashMap = this.owner.recyclerHosts;
        View view = this.anchorView;
        ViewGroup iconContainer = (ViewGroup) weakHashMap.get(view);
        // recyclerHosts caches the container per anchor; a missing or detached entry triggers a
        // fresh search, and only a container that is found gets stored.
        if (iconContainer == null || !iconContainer.isAttachedToWindow()) {
            ViewGroup iconContainer2 = StatusBarLayoutManager.findRecyclerHost(view);
            if (iconContainer2 != null) {
                this.owner.recyclerHosts.put(this.anchorView, iconContainer2);
            }
            iconContainer = iconContainer2;
        }
        // Only the first child row is scanned, and the first icon that is shown, has height and is
        // not fully faded becomes the alignment target.
        if (iconContainer != null && iconContainer.isShown() && iconContainer.getChildCount() > 0 && (iconContainer.getChildAt(0) instanceof ViewGroup)) {
            ViewGroup row = (ViewGroup) iconContainer.getChildAt(0);
            int childIndex = 0;
            while (true) {
                if (childIndex >= row.getChildCount()) {
                    break;
                }
                View icon = row.getChildAt(childIndex);
                if (icon.isShown() && icon.getHeight() > 0 && icon.getAlpha() > 0.01f) {
                    StatusBarLayoutManager.alignVertically(this.anchorView, iconContainer, icon);
                    break;
                }
                childIndex++;
            }
        }
        // The chip background is aligned to the anchor only when both are found and the
        // background's alpha is above 0.01.
        View primaryChip = StatusBarLayoutManager.findVisibleViewByKeywords(this.anchorView, "ongoing_activity_chip_primary");
        if (primaryChip != null) {
            View chipContainer = StatusBarLayoutManager.findVisibleViewByKeywords(primaryChip, "chipbackgroundcontainer");
            if (chipContainer != null && chipContainer.getAlpha() > 0.01f) {
                StatusBarLayoutManager.alignVertically(this.anchorView, primaryChip, chipContainer);
            }
        }
        // Always true, so this listener never cancels a draw.
        return true;
    }
}
