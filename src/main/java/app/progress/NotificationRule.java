/*
 * Describes which notifications a user has selected and converts those selections to and from
 * compact JSON strings for storage. A rule always matches on package and user. A bit mask then
 * decides whether channel, notification id and tag are compared as well. equals and hashCode
 * follow the same mask, so rules can be kept in hash sets with duplicates collapsed.
 */
package app.progress;

import android.service.notification.StatusBarNotification;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationRule {
    static final int CHANNEL = 1;
    static final int NOTIFICATION_ID = 1 << 1;
    static final int TAG = 1 << 2;
    /**
     * Mask with every optional comparison enabled.
     */
    static final int ALL_MATCH_FLAGS = CHANNEL | NOTIFICATION_ID | TAG;
    /** User id the rule belongs to. */
    public final int uid;
    public final String packageName;
    public final int flags;
    public final int notificationId;
    public final String tag;
    public final String channelId;

    public NotificationRule(int uid, String packageName, int flags, int notificationId, String tag, String channelId) {
        this.uid = uid;
        this.packageName = packageName;
        this.flags = flags;
        this.notificationId = notificationId;
        this.tag = tag;
        this.channelId = channelId;
    }

    /**
     * Throws JSONException when u, p or i is missing or has the wrong type. The stored "m" value
     * is not read, because every parsed rule is built with ALL_MATCH_FLAGS and compares channel,
     * id and tag.
     */
    public static NotificationRule fromJson(String source) throws JSONException {
        JSONObject json = new JSONObject(source);
        return new NotificationRule(
                json.getInt("u"),
                json.getString("p"),
                ALL_MATCH_FLAGS,
                json.getInt("i"),
                json.isNull("t") ? null : json.getString("t"),
                json.isNull("c") ? null : json.getString("c"));
    }

    public final String toJson() {
        try {
            return new JSONObject()
                    .put("u", uid)
                    .put("p", packageName)
                    .put("m", flags)
                    .put("i", notificationId)
                    .put("t", tag == null ? JSONObject.NULL : tag)
                    .put("c", channelId == null ? JSONObject.NULL : channelId)
                    .toString();
        } catch (JSONException error) {
            // Putting these values into a fresh object is not expected to throw, so the checked
            // exception is rethrown unchecked.
            throw new IllegalStateException(error);
        }
    }

    public final boolean matches(StatusBarNotification sbn) {
        if (!packageName.equals(sbn.getPackageName())) return false;
        if (uid != sbn.getUserId()) return false;
        if ((flags & CHANNEL) != 0
                && !Objects.equals(channelId, sbn.getNotification().getChannelId())) return false;
        if ((flags & NOTIFICATION_ID) != 0
                && notificationId != sbn.getId()) return false;
        // With the TAG bit set, a null tag matches only a notification whose tag is also null.
        return (flags & TAG) == 0 || Objects.equals(tag, sbn.getTag());
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof NotificationRule)) return false;
        NotificationRule rule = (NotificationRule) object;
        // Fields whose flag bit is clear are ignored, so two rules differing only in an unmatched
        // field are equal. hashCode zeroes the same fields to stay consistent with this.
        return uid == rule.uid
                && packageName.equals(rule.packageName)
                && flags == rule.flags
                && ((flags & NOTIFICATION_ID) == 0 || notificationId == rule.notificationId)
                && ((flags & CHANNEL) == 0 || Objects.equals(channelId, rule.channelId))
                && ((flags & TAG) == 0 || Objects.equals(tag, rule.tag));
    }

    @Override
    public final int hashCode() {
        return Objects.hash(uid, packageName, flags,
                (flags & NOTIFICATION_ID) == 0 ? 0 : notificationId,
                (flags & CHANNEL) == 0 ? null : channelId,
                (flags & TAG) == 0 ? null : tag);
    }
}
