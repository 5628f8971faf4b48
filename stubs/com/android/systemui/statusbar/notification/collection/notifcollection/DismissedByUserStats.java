/*
 * Plain stand-in for System UI's DismissedByUserStats: how a user dismissed a notification
 * (surface, sentiment) and the notification's visibility record at that moment.
 */
package com.android.systemui.statusbar.notification.collection.notifcollection;

import com.android.internal.statusbar.NotificationVisibility;

public class DismissedByUserStats {
  public final int dismissalSurface;
  public final int dismissalSentiment;
  public final NotificationVisibility notificationVisibility;

  public DismissedByUserStats(
      int dismissalSurface, int dismissalSentiment, NotificationVisibility notificationVisibility) {
    this.dismissalSurface = dismissalSurface;
    this.dismissalSentiment = dismissalSentiment;
    this.notificationVisibility = notificationVisibility;
  }
}
