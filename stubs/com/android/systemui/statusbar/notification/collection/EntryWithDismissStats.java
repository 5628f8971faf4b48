/*
 * Plain stand-in for System UI's EntryWithDismissStats: an entry to dismiss, with its dismissal
 * record, its key and the entry's hash code at the time of the request.
 */
package com.android.systemui.statusbar.notification.collection;

import com.android.systemui.statusbar.notification.collection.notifcollection.DismissedByUserStats;

public class EntryWithDismissStats {
  public final NotificationEntry entry;
  public final DismissedByUserStats stats;
  public final String key;
  public final int entryHashCode;

  public EntryWithDismissStats(
      NotificationEntry entry, DismissedByUserStats stats, String key, int entryHashCode) {
    this.entry = entry;
    this.stats = stats;
    this.key = key;
    this.entryHashCode = entryHashCode;
  }
}
