/*
 * Handles a tap on a notification group header by flipping its expanded state, remembering the
 * choice in the activity, and animating the content, arrow and accessibility text to match.
 */
package app.progress;

import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cv.nguoiquanli.notiksb.MainActivity;

import java.util.List;

public final class GroupToggleListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout contentView;
    public final String groupKey;
    public final ImageView arrowView;
    public final LinearLayout summaryView;
    public final List notifications;
    public GroupToggleListener(MainActivity activity, LinearLayout contentView, String groupKey, ImageView arrowView, LinearLayout summaryView, List notifications) { this.activity = activity; this.contentView = contentView; this.groupKey = groupKey; this.arrowView = arrowView; this.summaryView = summaryView; this.notifications = notifications; }

    @Override public final void onClick(View view) {
        // The new state is taken from the current visibility, so the view itself is the source of
        // truth and each tap toggles it.
        boolean expand = contentView.getVisibility() != View.VISIBLE;
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // The "group:" prefix keys this entry inside the activity's shared expandedGroups map.
        activity.expandedGroups.put("group:" + groupKey, expand);
        TransitionSet transition = new AutoTransition().setDuration(220);
        // The transition has to begin before the visibility change so the layout change under
        // contentLayout is animated.
        TransitionManager.beginDelayedTransition(activity.contentLayout, transition);
        contentView.setVisibility(expand ? View.VISIBLE : View.GONE);
        arrowView.animate().rotation(expand ? -90 : 0).setDuration(320).setInterpolator(MainActivity.sharedHelper).start();
        arrowView.setContentDescription(activity.translate(expand ? "Thu gọn" : "Mở rộng"));
        // The description is rebuilt on every tap from the group title, the item count and the new
        // state.
        summaryView.setContentDescription(activity.getGroupTitle(groupKey, notifications) + ", " + notifications.size() + activity.translate(" thông báo, ") + activity.translate(expand ? "đang mở rộng" : "đã thu gọn"));
    }
}
