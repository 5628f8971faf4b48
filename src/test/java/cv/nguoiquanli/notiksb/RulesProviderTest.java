/*
 * Tests RulesProvider both directly and through the application's ContentResolver. Queries serve
 * each rule list as six-column rows and the settings preferences as key/value rows, while unknown
 * URIs and every write except the System UI start insert are refused. That insert is accepted only
 * from the System UI package. Without a heartbeat key it counts a start and raises
 * systemui_generation in notik_runtime; with the key it only stamps the time that
 * RuleSync.isSystemUiStarted checks against a 15 s window.
 */
package cv.nguoiquanli.notiksb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import app.progress.NotificationRule;
import app.progress.RuleSync;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RulesProviderTest {
    private Context context;
    private RulesProvider provider;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers the provider under this authority, so resolver calls below reach the instance
        // whose calling package the shadow sets.
        provider = Robolectric.setupContentProvider(RulesProvider.class, "cv.nguoiquanli.notiksb.rules");
        resolver = context.getContentResolver();
    }

    private SharedPreferences prefs(String name) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static Map<String, String> keyValues(Cursor cursor) {
        Map<String, String> rows = new HashMap<>();
        while (cursor.moveToNext()) rows.put(cursor.getString(0), cursor.getString(1));
        cursor.close();
        return rows;
    }

    private static ContentValues heartbeat() {
        ContentValues values = new ContentValues();
        values.put("heartbeat", 1);
        return values;
    }

    @Test
    public void queryServesRulesInTheirOwnList() {
        // The rule's fields map in order to columns u, p, m, i, t and c, as the reads below show.
        NotificationRule pinned = new NotificationRule(0, "com.example.mail", 7, 5, "tag", "inbox");
        RuleSync.saveRules(context, new HashSet<>(Set.of(pinned)), false);
        try (Cursor cursor = resolver.query(RuleSync.selectedUri, null, null, null, null)) {
            assertEquals(Set.of("u", "p", "m", "i", "t", "c"), Set.of(cursor.getColumnNames()));
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(0));
            assertEquals("com.example.mail", cursor.getString(1));
            assertEquals(7, cursor.getInt(2));
            assertEquals(5, cursor.getInt(3));
            assertEquals("tag", cursor.getString(4));
            assertEquals("inbox", cursor.getString(5));
            assertEquals(1, cursor.getCount());
        }
        // The expanded list is kept apart from the pinned one, so it is empty.
        try (Cursor cursor = resolver.query(RuleSync.expandedUri, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void querySettingsAsKeyValueRows() {
        prefs("statusbar").edit().putBoolean("clock_seconds", true).putInt("icon_limit", 4).commit();
        prefs("notik_progress_runtime").edit().putInt("position", 40).commit();
        Map<String, String> statusbar = keyValues(resolver.query(RuleSync.statusBarUri, null, null, null, null));
        // Values come back as strings, so true and 4 are read as text.
        assertEquals("true", statusbar.get("clock_seconds"));
        assertEquals("4", statusbar.get("icon_limit"));
        // The progress URI serves only notik_progress_runtime, not the statusbar keys.
        assertEquals(Map.of("position", "40"), keyValues(resolver.query(RuleSync.progressUri, null, null, null, null)));
    }

    @Test
    public void unknownUriAndWritesAreRefused() {
        Uri other = Uri.parse("content://cv.nguoiquanli.notiksb.rules/other");
        // An unknown path is refused even for a read.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        // The caller is set to System UI, so the refusals below come from the URI and the
        // operation, not from the caller.
        shadowOf(provider).setCallingPackage("com.android.systemui");
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(RuleSync.selectedUri, heartbeat()));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(RuleSync.selectedUri, heartbeat(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(RuleSync.selectedUri, null, null));
    }

    @Test
    public void onlySystemUiMayReport() {
        shadowOf(provider).setCallingPackage("com.example.other");
        assertThrows(SecurityException.class, () -> provider.insert(RuleSync.systemUiStartedUri, heartbeat()));
        // A refused caller writes neither the generation nor the last-seen key.
        assertFalse(prefs("notik_runtime").contains("systemui_generation"));
        assertFalse(prefs("notik_runtime").contains("scope_last_seen_elapsed"));
    }

    @Test
    public void startRaisesGenerationAndHeartbeatOnlyStamps() {
        shadowOf(provider).setCallingPackage("com.android.systemui");
        // Empty values carry no heartbeat key, so each of these inserts counts as a start:
        // generation 1, then 2.
        provider.insert(RuleSync.systemUiStartedUri, new ContentValues());
        SharedPreferences runtime = prefs("notik_runtime");
        assertEquals(1L, runtime.getLong("systemui_generation", 0));
        assertTrue(runtime.contains("restart_baseline"));
        long startedAt = runtime.getLong("systemui_started_at", 0);
        assertNotEquals(0L, startedAt);
        provider.insert(RuleSync.systemUiStartedUri, new ContentValues());
        assertEquals(2L, runtime.getLong("systemui_generation", 0));

        // Three seconds later a heartbeat leaves the generation at 2, and the query returns the
        // current elapsedRealtime as the stamp.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        provider.insert(RuleSync.systemUiStartedUri, heartbeat());
        assertEquals(2L, runtime.getLong("systemui_generation", 0));
        try (Cursor cursor = resolver.query(RuleSync.systemUiStartedUri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(SystemClock.elapsedRealtime(), cursor.getLong(0));
        }
    }

    @Test
    public void systemUiCountsAsStartedFifteenSecondsAfterAHeartbeat() {
        // The clock moves 30 s ahead first, so no earlier stamp falls inside the window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertFalse(RuleSync.isSystemUiStarted(context));
        shadowOf(provider).setCallingPackage("com.android.systemui");
        provider.insert(RuleSync.systemUiStartedUri, heartbeat());
        assertTrue(RuleSync.isSystemUiStarted(context));
        // Stamped at T, System UI still counts as started at T + 15 s and no longer at T + 15 s +
        // 1 ms, so the window includes its end.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        assertTrue(RuleSync.isSystemUiStarted(context));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(RuleSync.isSystemUiStarted(context));
    }
}
