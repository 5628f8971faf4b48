/*
 * Click handler that toggles whether an entry's text is expanded. It records expanded entries by
 * their source in MainActivity.expandedText and applies the matching line limit and ellipsis to
 * the title and the optional body.
 */
package app.progress;

import android.view.View;
import android.widget.TextView;

import cv.nguoiquanli.notiksb.MainActivity;

public final class ExpandToggleListener implements View.OnClickListener {
    public final MainActivity activity;
    public final NotificationEntry holder;
    public final TextView titleView;
    public final TextView bodyView;
    public ExpandToggleListener(MainActivity mainactivity, NotificationEntry holder, TextView textview, TextView textview2) {
        this.activity = mainactivity;
        this.holder = holder;
        this.titleView = textview;
        this.bodyView = textview2;
    }

    @Override
    public final void onClick(View view) {
        // expanded holds the state before the click. The set is flipped, and the views are then
        // set for the new state.
        boolean expanded = activity.expandedText.contains(holder.source);
        if(!expanded)
            activity.expandedText.add(holder.source);
        else
            activity.expandedText.remove(holder.source);
        int maxLines;
        if(!expanded) {
            // Newly expanded means unlimited lines (Integer.MAX_VALUE) with no ellipsis. Newly
            // collapsed means 2 lines ending in an ellipsis.
            maxLines = Integer.MAX_VALUE;
        } else {
            maxLines = 2;
        }
        titleView.setMaxLines(maxLines);
        titleView.setEllipsize(!expanded ? null : android.text.TextUtils.TruncateAt.END);
        // The body view may be null, and then only the title changes.
        if(bodyView != null) {
            bodyView.setMaxLines(!expanded ? Integer.MAX_VALUE : 2);
            TextView textview1 = bodyView;
            android.text.TextUtils.TruncateAt truncateat;
            if(expanded)
                truncateat = android.text.TextUtils.TruncateAt.END;
            else
                truncateat = null;
            textview1.setEllipsize(truncateat);
        }
    }

}
