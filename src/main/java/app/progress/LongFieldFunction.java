/*
 * Maps a NotificationEntry to its details.postTime, usable with Comparator.comparingLong.
 */
package app.progress;

import java.util.function.ToLongFunction;

public final class LongFieldFunction implements ToLongFunction<NotificationEntry> {
    @Override
    public long applyAsLong(NotificationEntry entry) {
        return entry.details.postTime;
    }
}
