/*
 * Shares rule and state data between processes through content URIs and device-protected
 * preferences. Saving rules writes one string set per list and then notifies the matching URI, so
 * observers reload with loadRules.
 */
package app.progress;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import java.util.HashSet;

public abstract class RuleSync {
    public static final Uri selectedUri = Uri.parse("content://cv.nguoiquanli.notiksb.rules/selected");
    public static final Uri expandedUri = Uri.parse("content://cv.nguoiquanli.notiksb.rules/expanded");
    public static final Uri systemUiStartedUri = Uri.parse("content://cv.nguoiquanli.notiksb.rules/systemui-started");
    public static final Uri statusBarUri = Uri.parse("content://cv.nguoiquanli.notiksb.rules/statusbar");
    public static final Uri progressUri = Uri.parse("content://cv.nguoiquanli.notiksb.rules/progress");
    /**
     * Returns true only when the first column of the first row holds an elapsedRealtime stamp from
     * the last 15 seconds. For example, a stamp of 100000 read at 110000 gives an age of 10000, so
     * the result is true. No row, a future stamp or any exception gives false.
     */
    public static boolean isSystemUiStarted(Context context) {
        try {
            Cursor cursor = context.getContentResolver().query(systemUiStartedUri, null, null, null, null);
            if (cursor != null) {
                try (cursor) {
                    if (cursor.moveToFirst()) {
                        long age = SystemClock.elapsedRealtime() - cursor.getLong(0);
                        return age >= 0 && age <= 15000L;
                    }
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static HashSet loadRules(Context context, boolean onlyExpanded) {
        HashSet<NotificationRule> rules = new HashSet<>();
        SharedPreferences preferences = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("selected_notifications", Context.MODE_PRIVATE);
        // The returned set is copied because a set returned by getStringSet must not be modified.
        HashSet<String> source = new HashSet<>(preferences.getStringSet(
                onlyExpanded ? "expanded_rules" : "rules", new HashSet<>()));
        for (String value : source) {
            try {
                // Malformed entries are skipped one at a time rather than failing the whole load.
                // Entries that decode to equal rules collapse into one.
                rules.add(NotificationRule.fromJson(value));
            } catch (Exception ignored) {
            }
        }
        return rules;
    }

    public static void saveRules(
            Context context, HashSet rules, boolean onlyExpanded) {
        HashSet<String> values = new HashSet<>();
        for (NotificationRule rule : (HashSet<NotificationRule>) rules) {
            values.add(rule.toJson());
        }
        SharedPreferences preferences = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("selected_notifications", Context.MODE_PRIVATE);
        String key = onlyExpanded ? "expanded_rules" : "rules";
        // commit is synchronous. A failed write throws so callers do not assume the selection was
        // saved, and observers are not notified.
        if (!preferences.edit().putStringSet(key, values).commit()) {
            throw new IllegalStateException("Cannot save selection");
        }
        context.getContentResolver().notifyChange(onlyExpanded ? expandedUri : selectedUri, null);
    }
}
