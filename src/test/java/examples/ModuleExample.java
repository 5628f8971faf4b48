/*
 * Drives the module end to end inside Robolectric: it stores two rules through RuleSync with the
 * rules provider answering System UI's package, has XposedHost load Hooks for
 * com.android.systemui, and prints which System UI members carry a hook. It then passes a
 * SystemUIApplication through the hooked attach, lets the main looper run 20 s and prints the
 * reported start. Last, it calls the notification members through XposedHost.invoke, the same path
 * used for attach. The order matters: rules are saved and hooks registered before any hooked
 * member is called, and titles reads the shade before and after clear-all.
 */
package examples;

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

import cv.nguoiquanli.notiksb.Hooks;
import cv.nguoiquanli.notiksb.RulesProvider;

import io.github.libxposed.api.XposedHost;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LSPosed's part, and no more: loads the module into com.android.systemui (stand-ins on the class
 * loader), lets System UI's application attach, then calls hooked members as System UI would.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {
    /**
     * User id of the test process, taken from its uid; the rules and every posted notification use
     * it, so the rules' user matches the notifications they are meant for.
     */
    private static final int USER = UserHandle.getUserHandleForUid(Process.myUid()).getIdentifier();

    /**
     * Looks the method up by name and argument count on the target's runtime class, then invokes
     * it through XposedHost.invoke instead of Method.invoke, so calls made here take the same path
     * as the attach call in run.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        return XposedHost.invoke(method(target.getClass(), name, args.length), target, args);
    }

    /**
     * Returns the first public method, inherited ones included, whose name and parameter count
     * match; argument types are not compared, so with two overloads of the same arity the one
     * chosen depends on the unspecified order of getMethods. No match throws NoSuchMethodException
     * carrying only the name.
     */
    private static Method method(Class<?> type, String name, int count) throws Exception {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) return method;
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Builds a notification on channel chan, the channel both saved rules name, and wraps it with
     * pkg as both package and op package, no tag, uid 0, the test's user and post time 0. The key
     * NotifCollection stores it under comes from these fields, so the distinct ids below give four
     * separate entries.
     */
    private static StatusBarNotification post(Context context, String pkg, int id, String title, int flags) {
        Notification notification = new Notification.Builder(context, "chan").setContentTitle(title).build();
        // Extra flags are ORed onto those the builder set; the song passes FLAG_ONGOING_EVENT,
        // which makes StatusBarNotification.isClearable false for it.
        notification.flags |= flags;
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, UserHandle.of(USER), null, 0L);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's side: the rules provider, and one pinned and one expanded rule chosen in the app.
        RulesProvider provider = Robolectric.setupContentProvider(RulesProvider.class, "cv.nguoiquanli.notiksb.rules");
        // Calls that reach the provider from here on report com.android.systemui as their calling
        // package.
        shadowOf(provider).setCallingPackage("com.android.systemui");
        // Its package, the 1, null and chan line up with the pinned mail posted below (id 1, no
        // tag, channel chan); the chat rule's 5 likewise matches the chat row's id.
        RuleSync.saveRules(app, new HashSet<>(Set.of(new NotificationRule(USER, "com.example.mail", 7, 1, null, "chan"))), false);
        RuleSync.saveRules(app, new HashSet<>(Set.of(new NotificationRule(USER, "com.example.chat", 7, 5, null, "chan"))), true);

        // LSPosed: create the module and call onPackageReady for System UI.
        XposedHost.reset();
        Hooks hooks = new Hooks();
        // The test's own class loader is handed over, so the module works with the same classes
        // the test uses in members below.
        XposedHost.packageReady(hooks, "com.android.systemui", ModuleExample.class.getClassLoader());
        // These are the members whose hook state is printed. members[0] is also the attach method
        // invoked below, so its position is relied on. dismissAllNotifications is found by arity
        // through method rather than by parameter types.
        Executable[] members = {
            Application.class.getDeclaredMethod("attach", Context.class),
            StatusBarNotification.class.getMethod("isNonDismissable"),
            StatusBarNotification.class.getMethod("isClearable"),
            NotificationEntry.class.getMethod("isDismissable"),
            method(NotifCollection.class, "dismissAllNotifications", 1),
            ExpandableNotificationRow.class.getMethod("isExpanded", boolean.class),
        };
        System.out.println("Hooks registered:");
        for (Executable member : members) {
            System.out.println("  " + member.getDeclaringClass().getSimpleName() + "." + member.getName()
                    + (XposedHost.isHooked(member) ? "  hooked" : "  NOT hooked"));
        }

        // System UI's application attaches; the module captures its context and reports the start.
        XposedHost.invoke(members[0], new SystemUIApplication(), app.getBaseContext());
        // Runs main-looper work posted with delays of up to 20 s, including anything scheduled
        // during the attach above, before the start is read back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // systemui_generation is read from device-protected storage and falls back to 0 when no
        // start has been recorded; isSystemUiStarted gives the app's own view after the 20 s.
        System.out.println("Start reported: System UI generation "
                + app.createDeviceProtectedStorageContext().getSharedPreferences("notik_runtime", 0)
                        .getLong("systemui_generation", 0)
                + "; 20 s later the app sees System UI started: " + RuleSync.isSystemUiStarted(app));

        // System UI's shade: a pinned mail, another mail, an ongoing song and a news item.
        NotifCollection shade = new NotifCollection();
        StatusBarNotification pinned = post(app, "com.example.mail", 1, "Pinned mail", 0);
        // The entry is kept so that its isDismissable can be called; the shade holds this same
        // object under the notification's key.
        NotificationEntry pinnedEntry = shade.postNotification(pinned);
        shade.postNotification(post(app, "com.example.mail", 2, "Other mail", 0));
        shade.postNotification(post(app, "com.example.music", 3, "Song", Notification.FLAG_ONGOING_EVENT));
        shade.postNotification(post(app, "com.example.news", 4, "News", 0));
        // All three values come from calls through XposedHost.invoke on the mail that matches the
        // pinned rule.
        System.out.println("Pinned mail: isNonDismissable=" + call(pinned, "isNonDismissable")
                + " isClearable=" + call(pinned, "isClearable")
                + " entry.isDismissable=" + call(pinnedEntry, "isDismissable"));

        // The row wraps an entry that is never posted to the shade, so clear-all below does not
        // touch it; only isExpanded is read from it.
        ExpandableNotificationRow row = new ExpandableNotificationRow(app,
                new NotificationEntry(post(app, "com.example.chat", 5, "Chat", 0)));
        System.out.println("Chat row (expanded rule): isExpanded=" + call(row, "isExpanded", false));

        System.out.println("Before clear-all: " + titles(shade));
        // USER_ALL makes clear-all consider the entries of every user. Comparing the two printed
        // lists shows which entries clear-all left in place.
        call(shade, "dismissAllNotifications", UserHandle.USER_ALL);
        System.out.println("After clear-all:  " + titles(shade));
    }

    /**
     * mNotificationSet is private with no getter, so it is read by reflection. Titles come out in
     * the map's iteration order, and a missing title prints as null through String.valueOf.
     */
    @SuppressWarnings("unchecked")
    private static List<String> titles(NotifCollection shade) throws Exception {
        Field field = NotifCollection.class.getDeclaredField("mNotificationSet");
        field.setAccessible(true);
        List<String> titles = new ArrayList<>();
        for (NotificationEntry entry : ((Map<String, NotificationEntry>) field.get(shade)).values()) {
            titles.add(String.valueOf(entry.getSbn().getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }
}
