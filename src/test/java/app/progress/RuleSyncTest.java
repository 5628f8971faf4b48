/*
 * Tests RuleSync's saving and loading of NotificationRule sets, together with NotificationRule's
 * matching and equality. The notification helper builds a StatusBarNotification for this process's
 * user from a package, id, tag and channel, so matches can be checked one field at a time. The
 * first test round-trips both lists. The second writes raw strings straight into the preferences
 * store that the pinned list loads from. The third shows that a rule's mask decides which fields
 * take part in equals, hashCode and matches.
 */
package app.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuleSyncTest {

    private static StatusBarNotification notification(String pkg, int id, String tag, String channel) {
        Context context = RuntimeEnvironment.getApplication();
        Notification notification = new Notification.Builder(context, channel).build();
        // The package is passed as both the package and the op package. The user comes from the
        // process uid, so it equals the user id the first test puts into its rules.
        return new StatusBarNotification(pkg, pkg, id, tag, 0, 0, notification,
                UserHandle.getUserHandleForUid(Process.myUid()), null, 0L);
    }

    /** A pinned and an expanded rule survive a save and load, each in its own list, and match their notification. */
    @Test
    public void savedRulesLoadBackAndMatch() {
        Context context = RuntimeEnvironment.getApplication();
        int user = UserHandle.getUserHandleForUid(Process.myUid()).getIdentifier();
        NotificationRule pinned = new NotificationRule(user, "com.example.mail", NotificationRule.ALL_MATCH_FLAGS, 7, null, "inbox");
        NotificationRule expanded = new NotificationRule(user, "com.example.chat", NotificationRule.ALL_MATCH_FLAGS, 3, "t", "msgs");
        // The boolean picks the list: false stores pinned rules and true stores expanded ones.
        // Saving one list leaves the other intact, as the separate assertions below show.
        RuleSync.saveRules(context, new HashSet<>(java.util.Set.of(pinned)), false);
        RuleSync.saveRules(context, new HashSet<>(java.util.Set.of(expanded)), true);

        HashSet loadedPinned = RuleSync.loadRules(context, false);
        HashSet loadedExpanded = RuleSync.loadRules(context, true);
        // These Set comparisons depend on NotificationRule's equals and hashCode surviving the
        // save and load round trip.
        assertEquals(java.util.Set.of(pinned), loadedPinned);
        assertEquals(java.util.Set.of(expanded), loadedExpanded);

        NotificationRule loaded = (NotificationRule) loadedPinned.iterator().next();
        // Each failing case changes exactly one field: the id, the tag, the channel, then the
        // package. With ALL_MATCH_FLAGS, any single mismatch makes matches return false.
        assertTrue(loaded.matches(notification("com.example.mail", 7, null, "inbox")));
        assertFalse(loaded.matches(notification("com.example.mail", 8, null, "inbox")));
        assertFalse(loaded.matches(notification("com.example.mail", 7, "x", "inbox")));
        assertFalse(loaded.matches(notification("com.example.mail", 7, null, "other")));
        assertFalse(loaded.matches(notification("com.example.other", 7, null, "inbox")));
    }

    /** A malformed stored entry is skipped alone; the rest of the list still loads. */
    @Test
    public void malformedEntryIsSkipped() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationRule rule = new NotificationRule(0, "com.example.mail", NotificationRule.ALL_MATCH_FLAGS, 1, null, null);
        // Three entries are stored: a valid rule's JSON, a JSON object with only one key, and text
        // that is not JSON. Only the first is expected to load back.
        context.createDeviceProtectedStorageContext().getSharedPreferences("selected_notifications", Context.MODE_PRIVATE)
                .edit().putStringSet("rules", new HashSet<>(java.util.Set.of(rule.toJson(), "{\"p\":\"x\"}", "not json"))).commit();
        assertEquals(java.util.Set.of(rule), RuleSync.loadRules(context, false));
    }

    /** Rules that differ only in fields their mask ignores are one rule. */
    @Test
    public void maskDecidesEquality() {
        // With mask 0, the rules differ in id, tag and channel yet compare equal and hash alike.
        // They also match a notification whose id, tag and channel are all different.
        NotificationRule a = new NotificationRule(0, "p", 0, 1, "a", "c1");
        NotificationRule b = new NotificationRule(0, "p", 0, 2, "b", "c2");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertTrue(a.matches(notification("p", 9, "z", "c9")));
        // With every flag set, a different id alone is enough to make two rules unequal.
        assertFalse(new NotificationRule(0, "p", NotificationRule.ALL_MATCH_FLAGS, 1, "a", "c1")
                .equals(new NotificationRule(0, "p", NotificationRule.ALL_MATCH_FLAGS, 2, "a", "c1")));
    }
}
