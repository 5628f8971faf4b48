/*
 * One finished load of the notifications tab: the pinned and expanded rule sets, whether the
 * notification listener is connected, the error text of a failed read (null when the read worked)
 * and one NotificationEntry per rule, live or stored. NotificationLoadTask builds it off the UI
 * thread, and StateUpdateTask installs it on MainActivity.
 */
package app.progress;

import java.util.HashMap;
import java.util.HashSet;

public final class NotificationState {
    public final HashSet pinnedRules;
    public final HashSet expandedRules;
    public final boolean accessGranted;
    public final String errorMessage;
    public final HashMap<NotificationRule, NotificationEntry> entries;

    public NotificationState(HashSet pinnedRules, HashSet expandedRules, boolean accessGranted, String errorMessage, HashMap<NotificationRule, NotificationEntry> entries) {
        this.pinnedRules = pinnedRules;
        this.expandedRules = expandedRules;
        this.accessGranted = accessGranted;
        this.errorMessage = errorMessage;
        this.entries = entries;
    }
}
