/*
 * Plain stand-in for System UI's ExpandableNotificationRow: the shade's view of one notification
 * entry (mEntry), which the user may expand when mEnableNonGroupedNotificationExpand allows it.
 */
package com.android.systemui.statusbar.notification.row;

import android.app.Notification;
import android.content.Context;
import android.widget.FrameLayout;

import com.android.systemui.statusbar.notification.collection.NotificationEntry;

public class ExpandableNotificationRow extends FrameLayout {
  private final NotificationEntry mEntry;
  /** Whether a notification outside a group may be expanded at all; off on this device. */
  private boolean mEnableNonGroupedNotificationExpand;
  private boolean mHasUserChangedExpansion;
  private boolean mUserExpanded;
  private boolean mOnKeyguard;

  public ExpandableNotificationRow(Context context, NotificationEntry entry) {
    super(context);
    mEntry = entry;
  }

  /** A user's expand or collapse; ignored while expansion of the row is not enabled. */
  public void setUserExpanded(boolean expanded) {
    if (!mEnableNonGroupedNotificationExpand) {
      return;
    }
    mHasUserChangedExpansion = true;
    mUserExpanded = expanded;
  }

  public void setOnKeyguard(boolean onKeyguard) {
    mOnKeyguard = onKeyguard;
  }

  /** Expanded when the user expanded it, and on the keyguard only if the caller allows it. */
  public boolean isExpanded(boolean allowOnKeyguard) {
    return (!mOnKeyguard || allowOnKeyguard) && mUserExpanded;
  }

  /** On the keyguard a notification that isn't public shows its public version. */
  public boolean shouldShowPublic() {
    return mOnKeyguard
        && mEntry.getSbn().getNotification().visibility != Notification.VISIBILITY_PUBLIC;
  }
}
