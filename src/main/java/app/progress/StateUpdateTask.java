/*
 * Carries a result or callback onto another thread as a Runnable. Kind 0 installs a freshly built
 * NotificationState on MainActivity and rebuilds the UI only when the visible content changed. Any
 * other kind forwards an index and payload to a StateHolder's callback.
 */
package app.progress;

import cv.nguoiquanli.notiksb.MainActivity;

import java.util.Objects;
import java.util.Set;

import state.StateHolder;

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
                // notification tab nor status page 3 is showing, or when index is not the current
                // refreshCounter, meaning a newer refresh has started since this one.
                if (activity.isFinishing()
                        || !activity.notificationTab && activity.statusPage != 3
                        || index != activity.refreshCounter) break;
                NotificationState oldState = activity.notificationState;
                boolean sameState = oldState != null
                        && oldState.listenerConnected == newState.listenerConnected
                        && Objects.equals(oldState.errorText, newState.errorText)
                        && oldState.selectedRules.equals(newState.selectedRules)
                        && oldState.expandedRules.equals(newState.expandedRules)
                        && oldState.entries.keySet().equals(newState.entries.keySet());
                // With identical rule sets, each entry is then compared on notification presence,
                // time, title, text and subText. Any difference marks the state as changed.
                if (sameState) {
                    for (NotificationRule rule : (Set<NotificationRule>) oldState.entries.keySet()) {
                        NotificationEntry oldEntry = (NotificationEntry) oldState.entries.get(rule);
                        NotificationEntry newEntry = (NotificationEntry) newState.entries.get(rule);
                        if (oldEntry.notification == null != (newEntry.notification == null)
                                || oldEntry.details.when != newEntry.details.when
                                || !oldEntry.details.title.equals(newEntry.details.title)
                                || !oldEntry.details.text.equals(newEntry.details.text)
                                || !Objects.equals(
                                        oldEntry.details.subText,
                                        newEntry.details.subText)) {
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
            default: {
                StateHolder holder = (StateHolder) target;
                // index and payload are passed through unchanged.
                holder.callback.dispatch(index, payload);
            }
        }
    }
}
