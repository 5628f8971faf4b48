/*
 * Plain stand-in for System UI's DismissedByUserStats: how a user dismissed a notification. The
 * hooks only construct it, so it keeps nothing.
 */
package com.android.systemui.statusbar.notification.collection.notifcollection;

import com.android.internal.statusbar.NotificationVisibility;

public class DismissedByUserStats {
  public DismissedByUserStats(
      int dismissalSurface, int dismissalSentiment, NotificationVisibility notificationVisibility) {}
}
