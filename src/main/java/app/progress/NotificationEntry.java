/*
 * Holds a NotificationRule, the StatusBarNotification it applies to and a NotificationSnapshot of
 * its details, all set once in the constructor.
 */
package app.progress;

import android.service.notification.StatusBarNotification;

public final class NotificationEntry {
    public final NotificationSnapshot details;
    public final StatusBarNotification notification;
    public final NotificationRule source;

    public NotificationEntry(NotificationRule notificationRule, StatusBarNotification statusBarNotification, NotificationSnapshot notificationSnapshot) {
        this.source = notificationRule;
        this.notification = statusBarNotification;
        this.details = notificationSnapshot;
    }
}
