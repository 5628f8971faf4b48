/*
 * Exposes the app's device-protected preferences and notification rules to other processes through
 * the URIs in RuleSync, and records start and heartbeat reports from System UI. Insert is accepted
 * only on the System UI URI and only from the com.android.systemui package. Queries build cursors
 * that are registered for change notification on their URI. Update and delete are refused.
 */
package cv.nguoiquanli.notiksb;

import app.progress.NotificationRule;
import app.progress.RuleSync;
import app.progress.StatusTextFormatter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;

import java.util.Map;

public final class RulesProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!RuleSync.systemUiStartedUri.equals(uri)) {
            throw new UnsupportedOperationException();
        }
        // The URI is checked first, so a wrong URI fails with UnsupportedOperationException
        // whoever the caller is.
        if (!"com.android.systemui".equals(getCallingPackage())) {
            throw new SecurityException("Only System UI may report its start");
        }
        // Locking on the class stops two inserts from reading the same generation and writing the
        // same next value.
        synchronized (RulesProvider.class) {
            SharedPreferences prefs = getContext().createDeviceProtectedStorageContext()
                    .getSharedPreferences("notik_runtime", 0);
            // A heartbeat only stamps elapsed realtime and notifies observers. It never advances
            // the generation.
            if (values != null && values.containsKey("heartbeat")) {
                prefs.edit()
                        .putLong("scope_last_seen_elapsed", SystemClock.elapsedRealtime())
                        .apply();
                getContext().getContentResolver().notifyChange(RuleSync.systemUiStartedUri, null);
                return RuleSync.systemUiStartedUri;
            }
            // Starts from 0 when the generation was never set, so the first start records
            // generation 1.
            long generation = prefs.getLong("systemui_generation", 0L) + 1L;
            // commit is used instead of apply so the outcome is known before observers are told. A
            // failed write throws and skips the notification.
            boolean saved = prefs.edit()
                    .putLong("systemui_generation", generation)
                    .putString("restart_baseline", StatusTextFormatter.buildSettingsKey(getContext()))
                    .putLong("systemui_started_at", System.currentTimeMillis())
                    .commit();
            if (!saved) {
                throw new IllegalStateException("Cannot record System UI start");
            }
        }
        // Notification happens outside the lock, after the write has succeeded.
        getContext().getContentResolver().notifyChange(RuleSync.systemUiStartedUri, null);
        return RuleSync.systemUiStartedUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (RuleSync.systemUiStartedUri.equals(uri)) {
            // A single row holding the elapsed realtime of the last heartbeat, or 0 if none was
            // ever received.
            Object[] values = new Object[1];
            values[0] = getContext().createDeviceProtectedStorageContext()
                    .getSharedPreferences("notik_runtime", 0).getLong("scope_last_seen_elapsed", 0L);
            MatrixCursor cursor = new MatrixCursor(new String[]{"last_seen"});
            cursor.addRow(values);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        if (RuleSync.progressUri.equals(uri)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            for (Map.Entry entry : getContext().createDeviceProtectedStorageContext()
                    .getSharedPreferences("notik_progress_runtime", 0).getAll().entrySet()) {
                // Every value is returned in its String.valueOf form, so readers must parse
                // numbers and booleans back.
                cursor.addRow(new Object[]{entry.getKey(), String.valueOf(entry.getValue())});
            }
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        if (RuleSync.statusBarUri.equals(uri)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            for (Map.Entry entry : getContext().createDeviceProtectedStorageContext()
                    .getSharedPreferences("statusbar", 0).getAll().entrySet()) {
                cursor.addRow(new Object[]{entry.getKey(), String.valueOf(entry.getValue())});
            }
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        // Past this point only the selected and expanded rule URIs remain.
        if (!RuleSync.selectedUri.equals(uri) && !RuleSync.expandedUri.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI");
        }
        // The short columns follow rule fields in order: uid, package name, flags, notification
        // id, tag and channel id.
        MatrixCursor cursor = new MatrixCursor(new String[]{"u", "p", "m", "i", "t", "c"});
        // The expanded URI loads the expanded rule list and the selected URI loads the other one.
        for (Object item : RuleSync.loadRules(getContext(), RuleSync.expandedUri.equals(uri))) {
            NotificationRule rule = (NotificationRule) item;
            Object[] values = new Object[]{rule.uid, rule.packageName, rule.flags, rule.notificationId, rule.tag, rule.channelId};
            cursor.addRow(values);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same type for every URI, including the preference and System UI ones.
        return "vnd.android.cursor.dir/vnd.notik.rule";
    }
}
