/*
 * Robolectric tests that load the Hooks module into a simulated System UI through XposedHost, then
 * call System UI classes on the test classpath through XposedHost.invoke so that installed hooks
 * run around each call. Rules are saved with RuleSync.saveRules, and one second of looper time
 * passes before each check. The tests check start reporting, dismissability, clear-all and forced
 * expansion. Every test starts and ends with XposedHost.reset so hooks from one test don't carry
 * into the next.
 */
package cv.nguoiquanli.notiksb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import app.progress.NotificationRule;
import app.progress.RuleSync;

import com.android.systemui.SystemUIApplication;
import com.android.systemui.statusbar.notification.collection.NotifCollection;
import com.android.systemui.statusbar.notification.collection.NotificationEntry;
import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow;

import io.github.libxposed.api.XposedHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The module as LSPosed loads it into System UI: start report, heartbeat and the notification hooks. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHooksTest {
    /**
     * User id of this process, used for both notifications and rules so that the two match.
     */
    private static final int USER = UserHandle.getUserHandleForUid(Process.myUid()).getIdentifier();
    private Application app;
    private Hooks hooks;

    /** LSPosed's part: load the module into com.android.systemui, then let System UI's application attach. */
    @Before
    public void loadIntoSystemUi() throws Exception {
        XposedHost.reset();
        app = RuntimeEnvironment.getApplication();
        RulesProvider provider = Robolectric.setupContentProvider(RulesProvider.class, "cv.nguoiquanli.notiksb.rules");
        // Calls into the provider now come from System UI's package.
        shadowOf(provider).setCallingPackage("com.android.systemui");
        hooks = new Hooks();
        // The module sees System UI as loaded with the test class loader, so the System UI classes
        // it looks up come from this classpath.
        XposedHost.packageReady(hooks, "com.android.systemui", NotificationHooksTest.class.getClassLoader());
        // Runs attach through XposedHost so any hook on it fires, as when System UI's application
        // starts.
        XposedHost.invoke(Application.class.getDeclaredMethod("attach", Context.class),
                new SystemUIApplication(), app.getBaseContext());
    }

    @After
    public void unload() {
        XposedHost.reset();
    }

    /**
     * Matches a public method by name and argument count only, and the first match wins; calling
     * through XposedHost lets hooks on the method run.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return XposedHost.invoke(method, target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private StatusBarNotification sbn(String pkg, int id, int flags, String group, int visibility) {
        // Every notification uses channel chan, which matches the channel in rule().
        Notification notification = new Notification.Builder(app, "chan").setGroup(group).build();
        notification.flags |= flags;
        notification.visibility = visibility;
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, notification,
                UserHandle.of(USER), null, 0L);
    }

    /**
     * Replaces the whole rule set, so a call with no rules clears them all; one second of idling
     * lets posted work run before the next check.
     */
    private void save(boolean expanded, NotificationRule... rules) {
        RuleSync.saveRules(app, new HashSet<>(Set.of(rules)), expanded);
        idle(1);
    }

    private static NotificationRule rule(String pkg, int id) {
        // Only the package and id differ between rules built here.
        return new NotificationRule(USER, pkg, 7, id, null, "chan");
    }

    @SuppressWarnings("unchecked")
    private static Set<String> keys(NotifCollection collection) throws Exception {
        // Reads the private map by reflection to see which notifications survived.
        Field field = NotifCollection.class.getDeclaredField("mNotificationSet");
        field.setAccessible(true);
        return ((Map<String, NotificationEntry>) field.get(collection)).keySet();
    }

    @Test
    public void startIsReportedAndHeartbeatKeepsSystemUiStarted() {
        // Launching the activity also checks that it sees the scope as granted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // attach handed the base context to the module.
        assertSame(app.getBaseContext(), hooks.context);
        // The first start records generation 1.
        assertEquals(1L, app.createDeviceProtectedStorageContext()
                .getSharedPreferences("notik_runtime", 0).getLong("systemui_generation", 0));
        // A minute of heartbeats keeps System UI counted as started, and the generation is still
        // 1, so heartbeats do not count as new starts.
        idle(60);
        assertTrue(RuleSync.isSystemUiStarted(app));
        assertTrue(activity.scopeGranted);
        assertEquals(1L, app.createDeviceProtectedStorageContext()
                .getSharedPreferences("notik_runtime", 0).getLong("systemui_generation", 0));
    }

    @Test
    public void pinnedNotificationCannotBeDismissed() throws Exception {
        StatusBarNotification pinned = sbn("com.example.mail", 1, 0, null, Notification.VISIBILITY_PRIVATE);
        StatusBarNotification other = sbn("com.example.mail", 2, 0, null, Notification.VISIBILITY_PRIVATE);
        // Clearable before any rule exists.
        assertEquals(true, call(pinned, "isClearable"));
        save(false, rule("com.example.mail", 1));

        // The rule covers id 1 only; id 2 keeps its default behaviour.
        assertEquals(true, call(pinned, "isNonDismissable"));
        assertEquals(false, call(pinned, "isClearable"));
        assertEquals(false, call(new NotificationEntry(pinned), "isDismissable"));
        assertEquals(false, call(other, "isNonDismissable"));
        assertEquals(true, call(other, "isClearable"));
        assertEquals(true, call(new NotificationEntry(other), "isDismissable"));
    }

    @Test
    public void clearAllSparesMatchesAndTheirGroups() throws Exception {
        NotifCollection shade = new NotifCollection();
        String pinned = shade.postNotification(sbn("com.example.chat", 1, 0, "G", 0)).getSbn().getKey();
        String groupmate = shade.postNotification(sbn("com.example.chat", 2, 0, "G", 0)).getSbn().getKey();
        String ongoing = shade.postNotification(sbn("com.example.music", 3, Notification.FLAG_ONGOING_EVENT, null, 0)).getSbn().getKey();
        shade.postNotification(sbn("com.example.news", 4, 0, null, 0));
        // The rule pins id 1, which shares group G with id 2.
        save(false, rule("com.example.chat", 1));

        // Clear-all keeps the pinned notification, its groupmate and the ongoing one; only the
        // news notification goes.
        call(shade, "dismissAllNotifications", UserHandle.USER_ALL);
        assertEquals(Set.of(pinned, groupmate, ongoing), keys(shade));

        // With no rules left, clear-all removes both chat notifications, and only the ongoing one
        // stays.
        save(false);
        call(shade, "dismissAllNotifications", UserHandle.USER_ALL);
        assertEquals(Set.of(ongoing), keys(shade));
    }

    @Test
    public void expandedRuleForcesRowsOpenUntilRemoved() throws Exception {
        ExpandableNotificationRow open = new ExpandableNotificationRow(app,
                new NotificationEntry(sbn("com.example.chat", 1, 0, null, Notification.VISIBILITY_PUBLIC)));
        ExpandableNotificationRow hidden = new ExpandableNotificationRow(app,
                new NotificationEntry(sbn("com.example.chat", 2, 0, null, Notification.VISIBILITY_PRIVATE)));
        ExpandableNotificationRow other = new ExpandableNotificationRow(app,
                new NotificationEntry(sbn("com.example.chat", 3, 0, null, Notification.VISIBILITY_PUBLIC)));
        // Expanded mode with rules for ids 1 and 2; id 3 is not covered.
        save(true, rule("com.example.chat", 1), rule("com.example.chat", 2));

        assertEquals(true, call(open, "isExpanded", false));
        assertEquals(true, call(hidden, "isExpanded", false));
        assertEquals(false, call(other, "isExpanded", false));

        // On the keyguard the public row opens only when the argument is true, and the private row
        // stays closed either way.
        open.setOnKeyguard(true);
        hidden.setOnKeyguard(true);
        assertEquals(false, call(open, "isExpanded", false));
        assertEquals(true, call(open, "isExpanded", true));
        assertEquals(false, call(hidden, "isExpanded", true));

        open.setOnKeyguard(false);
        // Off the keyguard, the user collapsing the row wins over the rule.
        open.setUserExpanded(false);
        assertEquals(false, call(open, "isExpanded", false));

        hidden.setOnKeyguard(false);
        // After the rules are cleared, the row reports closed even though the user has expanded
        // it.
        save(true);
        hidden.setUserExpanded(true);
        assertEquals(false, call(hidden, "isExpanded", false));
    }
}
