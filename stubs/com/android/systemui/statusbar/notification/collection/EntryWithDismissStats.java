/*
 * Plain stand-in for System UI's EntryWithDismissStats: an entry to dismiss, with its
 * key (the dismissal record and the entry's hash code are taken but not kept).
 */
package com.android.systemui.statusbar.notification.collection;

import com.android.systemui.statusbar.notification.collection.notifcollection.DismissedByUserStats;

public class EntryWithDismissStats {
  public final NotificationEntry entry;
  public final String key;

  public EntryWithDismissStats(
      NotificationEntry entry, DismissedByUserStats stats, String key, int entryHashCode) {
    this.entry = entry;
    this.key = key;
  }
}
