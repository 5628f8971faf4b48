/*
 * Drives MainActivity's notifications tab under Robolectric. Each test stores rules and snapshots
 * through RuleSync and NotificationSnapshot, connects an ActiveListener whose shadow holds the
 * posted notifications, opens the activity, and reads the built views back through small tree
 * walkers. setUp registers RulesProvider as called from the System UI package and inserts a
 * heartbeat. It also installs two packages whose labels sort in the opposite order to their
 * package names, so the order of groups shows they are sorted by label. The helpers screen, row,
 * box and timeLine depend on the tab's layout: clickable group headers, clickable row cards, and
 * check boxes in expand-then-pin order.
 */
package cv.nguoiquanli.notiksb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.progress.NotificationRule;
import app.progress.NotificationSnapshot;
import app.progress.RuleSync;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The notifications tab: NotificationLoadTask on MainActivity's executor reads what the connected
 * ActiveListener holds and the stored rules, and the tab shows it; pin and expand boxes save rules.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTabTest {
    private Context context;
    private ActivityController<MainActivity> controller;
    private ServiceController<ActiveListener> listener;
    private MainActivity activity;
    /**
     * The user id of this process's uid; every posted notification and every rule uses it, so
     * rule() builds values equal to what the tab saves for a notification from post().
     */
    private final int user = UserHandle.getUserHandleForUid(Process.myUid()).getIdentifier();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The clock moves first, so the heartbeat below is stamped at one minute of uptime rather
        // than at the clock's start.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // System UI has the module loaded and reports in, so the tab is open.
        shadowOf(Robolectric.setupContentProvider(RulesProvider.class, "cv.nguoiquanli.notiksb.rules"))
                .setCallingPackage("com.android.systemui");
        // Values carrying the heartbeat key only stamp the time; RulesProviderTest shows that an
        // insert without this key counts as a System UI start and raises the generation instead.
        ContentValues heartbeat = new ContentValues();
        heartbeat.put("heartbeat", 1);
        context.getContentResolver().insert(RuleSync.systemUiStartedUri, heartbeat);
        // The labels sort opposite to the package names: com.a.mail is Zeta Mail and com.z.chat is
        // Alpha Chat, so a screen that lists Alpha Chat first shows grouping by label, not by
        // package.
        install("com.a.mail", "Zeta Mail");
        install("com.z.chat", "Alpha Chat");
    }

    @After
    public void tearDown() {
        // controller and listener stay null in tests that never opened the activity or connected a
        // listener.
        if (controller != null) controller.pause().stop().destroy();
        if (listener != null) listener.destroy();
        // These static fields outlive the test instance, so they are cleared by hand before the
        // next test.
        MainActivity.current = null;
        ActiveListener.instance = null;
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel makes the package manager report the given string as the app's label
        // without any resource lookup.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Builds a notification on channel inbox for the test user, with no tag, uid and initial pid
     * 0, and the given post time; id becomes the id part of any rule the tab saves for it.
     */
    private StatusBarNotification post(String packageName, int id, String title, String text, long postTime) {
        Notification notification = new Notification.Builder(context, "inbox").setContentTitle(title).setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_chat).build();
        return new StatusBarNotification(packageName, packageName, id, null, 0, 0, notification,
                UserHandle.of(user), null, postTime);
    }

    /** Android binds the listener and it connects holding these notifications. */
    private void connect(StatusBarNotification... notifications) {
        // The service is created but not bound, and onListenerConnected is called by hand after
        // the shadow is seeded, so the listener's first read already sees the given notifications.
        listener = Robolectric.buildService(ActiveListener.class).create();
        ShadowNotificationListenerService shadow = shadowOf((NotificationListenerService) listener.get());
        for (StatusBarNotification notification : notifications) shadow.addActiveNotification(notification);
        listener.get().onListenerConnected();
        idle();
    }

    private NotificationRule rule(String packageName, int id) {
        // Rule for the test user with the given package and id, 7 as its third field, no tag and
        // channel inbox; pinAndExpandSaveTheRuleAndItsSnapshot checks it equals what the tab
        // saves.
        return new NotificationRule(user, packageName, 7, id, null, "inbox");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the loader finish on the executor and its result land on the UI thread. */
    private void load() throws Exception {
        // Each round waits on an empty task submitted to the executor and then idles the main
        // looper; a second round lets work queued by the first idle finish before the asserts run.
        for (int round = 0; round < 2; round++) {
            activity.executor.submit(() -> {}).get();
            idle();
        }
    }

    /** Opens the app and its notifications tab, and waits for the load. */
    private void openTab() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // scopeGranted is expected because setUp's heartbeat reported in from the System UI
        // caller.
        assertTrue(activity.scopeGranted);
        // The tab button is found by its translated content description and tapped through its
        // nearest clickable ancestor.
        tap(described(activity.tabBar, "Thông báo"));
        assertTrue(activity.notificationTab);
        load();
        // A non-null notificationState shows that the load has delivered its result.
        assertNotNull(activity.notificationState);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Depth-first in child order and including the root. A group that is not VISIBLE is still
        // added itself, but its children are not searched, so rows in a folded group are not
        // found.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), type, found);
    }

    private TextView text(View root, String source) {
        // Returns the first TextView in tree order whose whole text equals the translated source,
        // or null; a partial match does not count.
        for (TextView view : views(root, TextView.class))
            if (view.getText().toString().equals(activity.translate(source))) return view;
        return null;
    }

    private View described(View root, String source) {
        // Same search by content description, so icon-only controls such as the tab buttons and
        // the group arrow can be found.
        for (View view : views(root, View.class))
            if (view.getContentDescription() != null && view.getContentDescription().toString().equals(activity.translate(source))) return view;
        return null;
    }

    private static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Group headers ([title]) and the titles of their shown rows, in screen order. */
    private List<String> screen() {
        List<String> lines = new ArrayList<>();
        for (int index = 0; index < activity.contentLayout.getChildCount(); index++) {
            View child = activity.contentLayout.getChildAt(index);
            // Only direct VISIBLE LinearLayout children of contentLayout are read; every other
            // child is skipped.
            if (!(child instanceof LinearLayout) || child.getVisibility() != View.VISIBLE) continue;
            LinearLayout layout = (LinearLayout) child;
            // A clickable layout is taken as a group header, with its name in child 1, written in
            // brackets. A non-clickable layout is a group body whose clickable children are rows.
            if (layout.hasOnClickListeners()) lines.add("[" + ((TextView) layout.getChildAt(1)).getText() + "]");
            else for (int row = 0; row < layout.getChildCount(); row++)
                if (layout.getChildAt(row).hasOnClickListeners())
                    lines.add(((TextView) ((LinearLayout) ((LinearLayout) layout.getChildAt(row)).getChildAt(1)).getChildAt(0)).getText().toString());
        }
        return lines;
    }

    /** The row (the card holding the title) of the notification with this title. */
    private LinearLayout row(String title) {
        View view = text(activity.contentLayout, title);
        while (!(view.getParent() instanceof LinearLayout && ((View) view.getParent()).hasOnClickListeners())) view = (View) view.getParent();
        return (LinearLayout) view.getParent();
    }

    /** The expand (0) or pin (1) box of a row. */
    private CheckBox box(String title, int which) {
        // Relies on the expand box coming before the pin box in tree order inside a row.
        return views(row(title), CheckBox.class).get(which);
    }

    private String timeLine(String title) {
        List<TextView> texts = views(row(title), TextView.class);
        // CheckBox extends TextView, so the boxes are removed before taking the row's last text,
        // the time line.
        texts.removeAll(views(row(title), CheckBox.class));
        return texts.get(texts.size() - 1).getText().toString();
    }

    /** Live notifications group by app, groups sorted by the app's name, newest first inside a group. */
    @Test
    public void liveNotificationsGroupByAppNameNewestFirst() throws Exception {
        // Posts at 1000, 2000 and 3000. The two com.a.mail posts share the Zeta Mail group as New
        // mail (3000) then Old mail (1000). Alpha Chat comes first by label, although its package
        // sorts last.
        connect(post("com.a.mail", 1, "Old mail", "first", 1_000), post("com.z.chat", 2, "Hi", "there", 2_000),
                post("com.a.mail", 3, "New mail", "second", 3_000));
        openTab();
        assertEquals(List.of("[Alpha Chat]", "Hi", "[Zeta Mail]", "New mail", "Old mail"), screen());
        // A live row's time line has no gone marker.
        assertFalse(timeLine("Old mail").startsWith(activity.translate("Không còn hoạt động · ")));
        assertFalse(box("New mail", 0).isChecked());
        assertFalse(box("New mail", 1).isChecked());
        // The access card is absent once a listener has connected.
        assertNull(text(activity.contentLayout, "Cần quyền truy cập thông báo"));
    }

    /** Pinned and expanded rules whose notification is gone show their snapshot (or none), marked no longer active. */
    @Test
    public void goneRulesShowTheirSnapshotMarkedNoLongerActive() throws Exception {
        // The pinned rule goes to the list saved with false and the expanded rule to the list
        // saved with true; only the pinned one gets a snapshot.
        NotificationRule pinned = rule("com.a.mail", 8);
        NotificationRule expanded = rule("com.z.chat", 9);
        RuleSync.saveRules(context, new HashSet<>(Set.of(pinned)), false);
        RuleSync.saveRules(context, new HashSet<>(Set.of(expanded)), true);
        NotificationSnapshot.saveSnapshot(context, pinned, new NotificationSnapshot("Zeta Mail", "Boarding pass", "Gate 4", null, 5_000));
        // Only id 1 is live, while the stored rules use ids 8 and 9, so neither rule matches a
        // live notification.
        connect(post("com.a.mail", 1, "Live mail", "now", 9_000));
        openTab();

        // Without a snapshot the expanded rule shows the untitled text, grouped under Alpha Chat
        // by its package; Boarding pass at 5000 falls after Live mail at 9000 in the newest-first
        // order.
        assertEquals(List.of("[Alpha Chat]", activity.translate("Thông báo không có tiêu đề"), "[Zeta Mail]", "Live mail", "Boarding pass"), screen());
        assertTrue(timeLine("Boarding pass").startsWith(activity.translate("Không còn hoạt động · ")));
        assertNotNull(text(row("Boarding pass"), "Gate 4"));
        // The boxes follow the saved lists: the pinned rule checks only pin (1), the expanded rule
        // checks expand (0).
        assertTrue(box("Boarding pass", 1).isChecked());
        assertFalse(box("Boarding pass", 0).isChecked());
        assertTrue(timeLine("Thông báo không có tiêu đề").startsWith(activity.translate("Không còn hoạt động · ")));
        assertTrue(box("Thông báo không có tiêu đề", 0).isChecked());
        assertFalse(timeLine("Live mail").startsWith(activity.translate("Không còn hoạt động · ")));
    }

    /** Without a connected listener the tab asks for notification access; once connected, the list loads. */
    @Test
    public void accessCardUntilTheListenerConnects() throws Exception {
        openTab();
        TextView access = text(activity.contentLayout, "Cần quyền truy cập thông báo");
        assertNotNull(access);
        // The link text, trailing arrow included, must match exactly for text() to find it.
        tap(text(activity.contentLayout, "Mở cài đặt quyền  →"));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // The listener connects while the tab is already open.
        connect(post("com.z.chat", 2, "Hi", "there", 2_000));
        // Runs main-looper work delayed by up to 250 ms, and load then waits for the read that
        // follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        load();
        assertNull(text(activity.contentLayout, "Cần quyền truy cập thông báo"));
        assertEquals(List.of("[Alpha Chat]", "Hi"), screen());
    }

    /** Android refuses the read, as it does for a listener it no longer knows. */
    @Implements(NotificationListenerService.class)
    public static class RefusingListener extends ShadowNotificationListenerService {
        /**
         * Overrides the shadow's keys-and-trim overload, so every read through it throws; the tab
         * is expected to show this message after its error prefix.
         */
        @Implementation
        @Override
        protected StatusBarNotification[] getActiveNotifications(String[] keys, int trim) {
            throw new SecurityException("Disallowed call from unknown notification listener");
        }
    }

    /** A failing read shows the error line; stored rules still show. */
    @Test
    @Config(shadows = RefusingListener.class)
    public void errorLineWhenReadingFails() throws Exception {
        NotificationRule pinned = rule("com.a.mail", 8);
        RuleSync.saveRules(context, new HashSet<>(Set.of(pinned)), false);
        NotificationSnapshot.saveSnapshot(context, pinned, new NotificationSnapshot("Zeta Mail", "Boarding pass", "", null, 5_000));
        // A listener with no notifications still connects, so the access card stays hidden and the
        // read fails instead.
        connect();
        openTab();
        assertNotNull(text(activity.contentLayout, "Chưa đọc được thông báo: Disallowed call from unknown notification listener"));
        assertNull(text(activity.contentLayout, "Cần quyền truy cập thông báo"));
        // Only the stored rule shows, through its snapshot, under Zeta Mail.
        assertEquals(List.of("[Zeta Mail]", "Boarding pass"), screen());
    }

    private boolean notified(Uri uri) {
        // The shadow resolver keeps every notified URI for the test, so a URI notified earlier
        // still counts here.
        for (ShadowContentResolver.NotifiedUri notified : shadowOf(context.getContentResolver()).getNotifiedUris())
            if (notified.uri.equals(uri)) return true;
        return false;
    }

    /** Pin and expand on a live notification save the rule, notify its list's URI and keep a snapshot. */
    @Test
    public void pinAndExpandSaveTheRuleAndItsSnapshot() throws Exception {
        connect(post("com.a.mail", 1, "Live mail", "now", 9_000));
        openTab();
        NotificationRule live = rule("com.a.mail", 1);

        // performClick toggles the box and runs its listener, as a tap would.
        box("Live mail", 1).performClick();
        // Pin (box 1) saves the live rule into the list loaded with false.
        assertEquals(Set.of(live), RuleSync.loadRules(context, false));
        assertTrue(notified(RuleSync.selectedUri));
        // Pinning a live notification stores a snapshot of it.
        assertEquals("Live mail", NotificationSnapshot.loadSnapshot(context, live).title);
        box("Live mail", 0).performClick();
        assertEquals(Set.of(live), RuleSync.loadRules(context, true));
        assertTrue(notified(RuleSync.expandedUri));
        // Reload so the boxes reflect the stored lists and not only their clicked state.
        load();
        assertTrue(box("Live mail", 0).isChecked());
        assertTrue(box("Live mail", 1).isChecked());

        // While the notification is live, unpinning is immediate; the snapshot stays for the expanded rule.
        box("Live mail", 1).performClick();
        assertTrue(RuleSync.loadRules(context, false).isEmpty());
        assertNotNull(NotificationSnapshot.loadSnapshot(context, live));
        load();
        assertFalse(box("Live mail", 1).isChecked());
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    /**
     * For a notification that is gone, turning a box off asks first: keeping leaves the box on and
     * working; confirming removes the rule, and with neither rule left the entry and its snapshot go.
     * Turning pin on for it cannot work and the box springs back, and keeps doing so.
     */
    @Test
    public void turningOffAGoneEntryAsksFirst() throws Exception {
        // The same rule is in both lists with a snapshot and nothing is live, so the entry is
        // gone.
        NotificationRule gone = rule("com.a.mail", 8);
        RuleSync.saveRules(context, new HashSet<>(Set.of(gone)), false);
        RuleSync.saveRules(context, new HashSet<>(Set.of(gone)), true);
        NotificationSnapshot.saveSnapshot(context, gone, new NotificationSnapshot("Zeta Mail", "Boarding pass", "", null, 5_000));
        connect();
        openTab();

        CheckBox pin = box("Boarding pass", 1);
        // Unchecking pin on a gone entry is expected to leave the box checked while a confirmation
        // dialog waits.
        pin.performClick();
        assertTrue("springs back until confirmed", pin.isChecked());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.translate("Bỏ ghim thông báo?"), shadowOf(ask).getTitle().toString());
        // The negative button keeps the rule in the pinned list.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Set.of(gone), RuleSync.loadRules(context, false));

        pin.performClick();
        assertTrue(pin.isChecked());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A fresh dialog on the second click shows that the box's listener still works after it
        // was reverted.
        assertTrue("the box still asks after a revert", again != ask);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(RuleSync.loadRules(context, false).isEmpty());
        assertNotNull("still expanded, so the snapshot stays", NotificationSnapshot.loadSnapshot(context, gone));
        load();
        pin = box("Boarding pass", 1);
        assertFalse(pin.isChecked());

        // Checking pin on a gone entry is reverted each time and saves nothing.
        pin.performClick();
        assertFalse("nothing to pin without the notification", pin.isChecked());
        pin.performClick();
        assertFalse(pin.isChecked());
        assertTrue(RuleSync.loadRules(context, false).isEmpty());

        // Dropping expand as well leaves no rule at all, so the snapshot is deleted.
        box("Boarding pass", 0).performClick();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.translate("Bỏ luôn mở rộng?"), shadowOf(stop).getTitle().toString());
        stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(RuleSync.loadRules(context, true).isEmpty());
        assertNull(NotificationSnapshot.loadSnapshot(context, gone));
        load();
        assertNull(text(activity.contentLayout, "Boarding pass"));
        // With nothing live and no rules left, the tab shows its empty-list text.
        assertNotNull(text(activity.contentLayout, "Chưa có thông báo để hiển thị.\nDanh sách tự cập nhật khi có thông báo mới."));
    }

    /** The per-app progress page (8) lists the apps of the loaded notifications, so the load is kept there. */
    @Test
    public void perAppProgressPageKeepsTheLoadedState() throws Exception {
        // Progress is turned on in the device-protected statusbar preferences before the activity
        // is built.
        context.createDeviceProtectedStorageContext().getSharedPreferences("statusbar", Context.MODE_PRIVATE)
                .edit().putBoolean("progress_enabled", true).commit();
        // The listener connects before the activity exists, and the notifications tab itself is
        // never opened.
        connect(post("com.z.chat", 2, "Hi", "there", 2_000));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        tap(text(activity.contentLayout, "Thanh tiến trình"));
        tap(text(activity.contentLayout, "Theo ứng dụng"));
        // Page 8 is the page reached by the two taps above.
        assertEquals(8, activity.statusPage);
        load();
        assertNotNull(activity.notificationState);
        // The loaded notification's app label shows on this page, so the load ran and was kept
        // there.
        assertNotNull(text(activity.contentLayout, "Alpha Chat"));
    }

    /** A group folds and unfolds from its header, a row's text from the row; both stay so across a rebuild. */
    @Test
    public void groupCollapseAndTextExpand() throws Exception {
        // Sixty words, long enough for the body to need more than two lines.
        String longBody = TextUtils.join(" ", java.util.Collections.nCopies(60, "word"));
        connect(post("com.a.mail", 1, "Live mail", longBody, 9_000));
        openTab();
        TextView body = text(row("Live mail"), longBody);
        // A collapsed body shows two lines with an end ellipsis.
        assertEquals(2, body.getMaxLines());
        assertEquals(TextUtils.TruncateAt.END, body.getEllipsize());
        // Tapping the row card lifts the line limit on both the body and the title.
        tap(row("Live mail"));
        assertEquals(Integer.MAX_VALUE, body.getMaxLines());
        assertNull(body.getEllipsize());
        assertEquals(Integer.MAX_VALUE, text(row("Live mail"), "Live mail").getMaxLines());

        // The arrow is looked up while the group is unfolded; the same view object is checked
        // after folding, so its description changes in place.
        View arrow = described(activity.contentLayout, "Thu gọn");
        tap(text(activity.contentLayout, "Zeta Mail"));
        assertEquals(activity.translate("Mở rộng"), arrow.getContentDescription().toString());
        // Folded rows are not found, because the search skips children of groups that are not
        // visible.
        assertNull(text(activity.contentLayout, "Live mail"));

        // rebuildUi makes fresh views, so the folded state and the text expansion asserted next
        // are kept outside the old views.
        activity.rebuildUi();
        assertNull("still folded after a rebuild", text(activity.contentLayout, "Live mail"));
        tap(text(activity.contentLayout, "Zeta Mail"));
        // The unfolded row's body is still expanded after the rebuild.
        assertEquals(Integer.MAX_VALUE, text(row("Live mail"), longBody).getMaxLines());
        tap(row("Live mail"));
        assertEquals(2, text(row("Live mail"), longBody).getMaxLines());
    }
}
