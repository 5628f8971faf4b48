/*
 * Carries a result or callback onto another thread as a Runnable. Kind 0 installs a freshly built
 * NotificationState on MainActivity and rebuilds the UI only when the visible content changed.
 */
package app.progress;

import cv.nguoiquanli.notiksb.MainActivity;

import java.util.Objects;
import java.util.Set;

public final class StateUpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;
    public final Object payload;

    public StateUpdateTask(Object target, int index, Object payload, int kind) { this.kind = kind; this.target = target; this.index = index; this.payload = payload; }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                NotificationState newState = (NotificationState) payload;
                // The result is dropped when the activity is finishing, when neither the
                // notification tab nor status page 8 is showing, or when index is not the current
                // refreshCounter, meaning a newer refresh has started since this one.
                if (activity.isFinishing()
                        || !activity.notificationTab && activity.statusPage != 8
                        || index != activity.refreshCounter) break;
                NotificationState oldState = activity.notificationState;
                boolean sameState = oldState != null
                        && oldState.accessGranted == newState.accessGranted
                        && Objects.equals(oldState.errorMessage, newState.errorMessage)
                        && oldState.pinnedRules.equals(newState.pinnedRules)
                        && oldState.expandedRules.equals(newState.expandedRules)
                        && oldState.entries.keySet().equals(newState.entries.keySet());
                // With identical rule sets, each entry is then compared on notification presence,
                // time, title, body and label. Any difference marks the state as changed.
                if (sameState) {
                    for (NotificationRule rule : (Set<NotificationRule>) oldState.entries.keySet()) {
                        NotificationEntry oldEntry = (NotificationEntry) oldState.entries.get(rule);
                        NotificationEntry newEntry = (NotificationEntry) newState.entries.get(rule);
                        if (oldEntry.notification == null != (newEntry.notification == null)
                                || oldEntry.details.postTime != newEntry.details.postTime
                                || !oldEntry.details.title.equals(newEntry.details.title)
                                || !oldEntry.details.body.equals(newEntry.details.body)
                                || !Objects.equals(
                                        oldEntry.details.label,
                                        newEntry.details.label)) {
                            sameState = false;
                            break;
                        }
                    }
                }
                // The new state is always stored, even when unchanged, so later comparisons use
                // the newest data. Only the rebuild is skipped.
                activity.notificationState = newState;
                if (!sameState) {
                    activity.rebuildUi();
                }
                break;
            }
        }
    }
}
