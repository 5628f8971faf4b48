/*
 * Loads the notifications tab on MainActivity's single worker thread. Kind 2 reads the pinned and
 * expanded rules and the live notifications of the running listener, builds a NotificationState
 * and posts it to the UI thread in a StateUpdateTask carrying this task's token, so a result that
 * a newer request has overtaken is dropped there.
 */
package app.progress;

import android.service.notification.StatusBarNotification;

import cv.nguoiquanli.notiksb.ActiveListener;
import cv.nguoiquanli.notiksb.MainActivity;

import java.util.HashMap;
import java.util.HashSet;

public final class NotificationLoadTask implements Runnable {
    public final int token;
    public final int kind;
    public final MainActivity activity;

    public NotificationLoadTask(int token, int kind, MainActivity activity) {
        this.token = token;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                HashSet pinnedRules = RuleSync.loadRules(activity, false);
                HashSet expandedRules = RuleSync.loadRules(activity, true);
                ActiveListener listener = ActiveListener.instance;
                String errorMessage = null;
                HashMap<NotificationRule, NotificationEntry> entries = new HashMap<>();
                // One entry per live notification, keyed by a rule that compares channel, id and
                // tag, so it equals a stored rule for the same notification.
                if (listener != null) {
                    try {
                        StatusBarNotification[] active = listener.getActiveNotifications();
                        if (active != null) {
                            for (StatusBarNotification notification : active) {
                                if (notification == null || notification.getNotification() == null) continue;
                                NotificationRule rule = new NotificationRule(notification.getUserId(), notification.getPackageName(),
                                        NotificationRule.ALL_MATCH_FLAGS, notification.getId(), notification.getTag(),
                                        notification.getNotification().getChannelId());
                                entries.put(rule, new NotificationEntry(rule, notification,
                                        NotificationSnapshot.fromNotification(activity, notification)));
                            }
                        }
                    } catch (Exception error) {
                        errorMessage = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
                    }
                }
                // Pinned or expanded rules with no live notification show their stored snapshot,
                // or an empty one when none was saved.
                for (HashSet rules : new HashSet[] { pinnedRules, expandedRules }) {
                    for (NotificationRule rule : (HashSet<NotificationRule>) rules) {
                        if (entries.containsKey(rule)) continue;
                        NotificationSnapshot details = NotificationSnapshot.loadSnapshot(activity, rule);
                        entries.put(rule, new NotificationEntry(rule, null,
                                details != null ? details : new NotificationSnapshot("", "", "", null, 0)));
                    }
                }
                NotificationState state = new NotificationState(pinnedRules, expandedRules, listener != null, errorMessage, entries);
                activity.runOnUiThread(new StateUpdateTask(activity, token, state, 0));
                break;
            }
        }
    }
}
