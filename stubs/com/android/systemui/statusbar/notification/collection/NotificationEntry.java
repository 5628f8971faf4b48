/*
 * Plain stand-in for System UI's NotificationEntry: one notification of the shade's collection,
 * holding its StatusBarNotification in mSbn.
 */
package com.android.systemui.statusbar.notification.collection;

import android.service.notification.StatusBarNotification;

public class NotificationEntry {
  private final StatusBarNotification mSbn;

  public NotificationEntry(StatusBarNotification sbn) {
    mSbn = sbn;
  }

  public StatusBarNotification getSbn() {
    return mSbn;
  }

  /** Clear-all may remove the entry when its notification is clearable. */
  public boolean isClearable() {
    return mSbn.isClearable();
  }

  /** The user may swipe the entry away unless its notification is flagged non-dismissable. */
  public boolean isDismissable() {
    return !mSbn.isNonDismissable();
  }
}
