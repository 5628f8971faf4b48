/*
 * Plain stand-in for System UI's NotifCollection: the shade's notifications by key in
 * mNotificationSet; clear-all and batch dismissal remove entries from it.
 */
package com.android.systemui.statusbar.notification.collection;

import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NotifCollection {
  private final Map<String, NotificationEntry> mNotificationSet = new LinkedHashMap<>();

  /** Adds (or replaces, by key) the entry of a posted notification and returns it. */
  public NotificationEntry postNotification(StatusBarNotification sbn) {
    NotificationEntry entry = new NotificationEntry(sbn);
    mNotificationSet.put(sbn.getKey(), entry);
    return entry;
  }

  /** Clear-all: removes every clearable entry of the user (UserHandle.USER_ALL: of every user). */
  public void dismissAllNotifications(int userId) {
    mNotificationSet.values().removeIf(entry -> entry.isClearable()
        && (userId == UserHandle.USER_ALL || entry.getSbn().getUserId() == userId));
  }

  /** Removes each listed entry that is still the one held under its key. */
  public void dismissNotifications(List<EntryWithDismissStats> entriesToDismiss) {
    for (EntryWithDismissStats item : entriesToDismiss) {
      mNotificationSet.remove(item.key, item.entry);
    }
  }
}
