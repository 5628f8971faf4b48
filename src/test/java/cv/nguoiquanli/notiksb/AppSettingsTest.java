/*
 * Drives MainActivity under Robolectric through the views it actually shows: views and collect
 * walk the visible tree in depth-first order, text and described match a view against a Vietnamese
 * source string after activity.translate, and tap clicks the view or its nearest ancestor with a
 * click listener. Choosing a theme or language, or confirming a restore, recreates the activity,
 * so helpers and tests read controller.get() afterwards instead of keeping the old instance.
 * Banner tests report to RulesProvider as if called from System UI and advance the main looper
 * clock to check timed banners. setUp moves the clock a minute ahead; tearDown destroys the
 * activity and resets the static MainActivity.current and the process-wide night mode so no test
 * leaks into the next.
 */
package cv.nguoiquanli.notiksb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import app.progress.NotificationRule;
import app.progress.RuleSync;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The app settings page (theme, language, backup and restore, links) and the banners above the
 * tab bar (restart card, permission cards, the LSPosed warning and the restart's failure text),
 * all driven through MainActivity's own views.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private Context context;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Well past boot, so System UI counts as started only after it reports in.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    @After
    public void tearDown() {
        // Only when a test launched an activity; runs the full pause, stop, destroy sequence
        // before the static is cleared.
        if (controller != null) controller.pause().stop().destroy();
        MainActivity.current = null;
        // setDefaultNightMode is process-wide, and the theme tests change it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private MainActivity launch() {
        // setup runs the activity through create, start, resume and visible; the idle then runs
        // work it posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs(String name) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A view that is not VISIBLE is skipped along with all its descendants, so gone pages and
        // hidden banners never match; the root is included when it matches.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) found.add(type.cast(view));
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), type, found);
    }

    /** The shown text view whose text is the given source text as the screen's language renders it. */
    private static TextView text(MainActivity activity, View root, String source) {
        // Returns the first match in tree order, or null when no shown view has that text, which
        // the banner assertions rely on.
        for (TextView view : views(root, TextView.class))
            if (view.getText().toString().equals(activity.translate(source))) return view;
        return null;
    }

    /**
     * Matches by content description, for controls that carry no visible text.
     */
    private static View described(MainActivity activity, View root, String source) {
        for (View view : views(root, View.class))
            if (view.getContentDescription() != null && view.getContentDescription().toString().equals(activity.translate(source))) return view;
        return null;
    }

    /** Taps the view, or the row around it that takes the tap. */
    private static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Walks up from the view until some ancestor has a click listener, since texts inside a
        // row usually leave the tap to the row.
        view.performClick();
    }

    /** Opens app settings from the gear of the status bar tab. */
    private MainActivity openSettings(MainActivity activity) {
        // The gear is found by its content description alone.
        described(activity, activity.headerLayout, "Cài đặt").performClick();
        assertTrue(activity.appSettings);
        return activity;
    }

    /** Picks an entry of the settings page's dropdown (0 theme, 1 language), as tapping it in the list does. */
    private MainActivity choose(MainActivity activity, int dropdown, int position) {
        // Index into the visible dropdowns in tree order, so 0 is the theme and 1 the language.
        AutoCompleteTextView view = views(activity.contentLayout, AutoCompleteTextView.class).get(dropdown);
        // Calls the item listener directly with a null parent and the position as id, as the popup
        // list is never opened; after idling the activity may have been recreated, hence
        // controller.get().
        view.getOnItemClickListener().onItemClick(null, view, position, position);
        idle();
        return controller.get();
    }

    private static boolean night(MainActivity activity) {
        // Only the night bits of uiMode are compared.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Expected backgroundColor values of the night and the day theme; the day value is also
     * checked against the status bar colour.
     */
    private static final int NIGHT_BACKGROUND = -14869728;
    private static final int DAY_BACKGROUND = -527624;

    /** Light and Dark override a night system; System follows the system again, also after it turned to day. */
    @Test
    @Config(qualifiers = "night")
    public void themeChoiceBringsTheScreenBackInItsColours() {
        MainActivity activity = openSettings(launch());
        assertTrue(night(activity));
        assertEquals(NIGHT_BACKGROUND, activity.backgroundColor);

        // Position 1 of the theme dropdown stores "light".
        MainActivity light = choose(activity, 0, 1);
        // A new instance shows the activity was recreated.
        assertTrue(light != activity);
        assertTrue("recreated on the settings page", light.appSettings);
        assertEquals("light", light.getUiPrefs().getString("theme", null));
        assertFalse(night(light));
        assertEquals(DAY_BACKGROUND, light.backgroundColor);
        assertEquals(DAY_BACKGROUND, light.getWindow().getStatusBarColor());

        // Position 0 clears the override, and the night system shows again.
        MainActivity system = choose(light, 0, 0);
        assertTrue(night(system));
        assertEquals(NIGHT_BACKGROUND, system.backgroundColor);

        // The device turns to day, yet position 2 below still forces night.
        RuntimeEnvironment.setQualifiers("+notnight");
        MainActivity dark = choose(system, 0, 2);
        assertTrue(night(dark));
        assertEquals(NIGHT_BACKGROUND, dark.backgroundColor);
        // After recreation the theme dropdown shows the translated dark label.
        assertEquals(light.translate("Tối"), views(dark.contentLayout, AutoCompleteTextView.class).get(0).getText().toString());

        // System mode now follows the day device.
        MainActivity daySystem = choose(dark, 0, 0);
        assertFalse(night(daySystem));
        assertEquals(DAY_BACKGROUND, daySystem.backgroundColor);
    }

    /** On a Vietnamese system the screen speaks Vietnamese until English is chosen. */
    @Test
    @Config(qualifiers = "vi")
    public void englishChoiceTranslatesTheScreen() {
        MainActivity activity = openSettings(launch());
        assertEquals("Cài đặt", title(activity));
        assertEquals("Giao diện", texts(activity).get(0));

        // Position 2 of the language dropdown stores "en".
        MainActivity english = choose(activity, 1, 2);
        assertEquals("en", english.getUiPrefs().getString("language", null));
        assertEquals("Settings", title(english));
        assertTrue(texts(english).toString(), texts(english).containsAll(List.of("Appearance", "Language", "English",
                "Backup and restore", "Back up", "Restore", "About", "Developed by sampleowner")));

        // Back leaves the settings page for the status bar tab.
        english.onBackPressed();
        assertEquals("Status bar", title(english));
        assertTrue(texts(english).contains("Gestures"));
    }

    private static String title(MainActivity activity) {
        // The first shown text view of the header is taken as the title.
        return views(activity.headerLayout, TextView.class).get(0).getText().toString();
    }

    private static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity.contentLayout, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    /** The backup goes to the picked file (401) and comes back from it (402) once the dialog is confirmed. */
    @Test
    public void backupAndRestoreThroughTheFilePicker() throws Exception {
        // User 0, package, 7, id 5, no fourth value and channel "inbox".
        NotificationRule pinned = new NotificationRule(0, "com.example.mail", 7, 5, null, "inbox");
        RuleSync.saveRules(context, new HashSet<>(Set.of(pinned)), false);
        // Settings live in device-protected "statusbar", and the known apps set is included to
        // check sets survive the round trip.
        prefs("statusbar").edit().putBoolean("brightness", true).putString("clock_custom", "HH:mm:ss")
                .putStringSet("progress_known_apps", Set.of("com.example.dl")).commit();
        // Snapshots live in ordinary app storage, keyed by the rule's JSON form.
        context.getSharedPreferences("notik_snapshots", Context.MODE_PRIVATE).edit()
                .putString(pinned.toJson(), "{\"title\":\"Inbox\",\"time\":5}").commit();
        MainActivity activity = openSettings(launch());
        // Set after launch so the backup captures "dark" without recreating the activity first.
        activity.getUiPrefs().edit().putString("theme", "dark").commit();

        text(activity, activity.contentLayout, "Sao lưu").performClick();
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(401, create.requestCode);
        Uri file = Uri.parse("content://com.example.files/document/backup");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Captures whatever the activity writes to the picked document.
        shadowOf(context.getContentResolver()).registerOutputStream(file, written);
        // receiveResult routes the result to the activity with the request code of the started
        // intent.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(activity.translate("Đã sao lưu thiết lập"), ShadowToast.getTextOfLatestToast());
        // The written bytes are read back as UTF-8 JSON.
        JSONObject backup = new JSONObject(written.toString(StandardCharsets.UTF_8.name()));
        assertEquals("notik-sb-settings", backup.getString("format"));
        assertEquals("HH:mm:ss", backup.getJSONObject("status").getString("clock_custom"));
        assertEquals("dark", backup.getJSONObject("appearance").getString("theme"));

        // Everything changes after the backup; the restore puts the saved state back.
        prefs("statusbar").edit().clear().putBoolean("network_enabled", true).commit();
        activity.getUiPrefs().edit().putString("theme", "light").commit();
        RuleSync.saveRules(context, new HashSet<>(), false);
        context.getSharedPreferences("notik_snapshots", Context.MODE_PRIVATE).edit().clear().commit();

        text(activity, activity.contentLayout, "Khôi phục").performClick();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals(402, open.requestCode);
        // Serves the bytes written by the backup from the same document URI.
        shadowOf(context.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(written.toByteArray()));
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(file));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.translate("Khôi phục thiết lập?"), shadowOf(dialog).getTitle().toString());
        // Checked while the dialog is still open, before the positive button.
        assertTrue("nothing is written before the confirmation", prefs("statusbar").getBoolean("network_enabled", false));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the restore and the recreation it triggers run.
        idle();

        assertEquals(activity.translate("Đã khôi phục thiết lập"), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("statusbar").contains("network_enabled"));
        assertTrue(prefs("statusbar").getBoolean("brightness", false));
        assertEquals("HH:mm:ss", prefs("statusbar").getString("clock_custom", null));
        assertEquals(Set.of("com.example.dl"), prefs("statusbar").getStringSet("progress_known_apps", null));
        assertEquals(Set.of(pinned), RuleSync.loadRules(context, false));
        assertEquals("{\"title\":\"Inbox\",\"time\":5}", context.getSharedPreferences("notik_snapshots", Context.MODE_PRIVATE).getString(pinned.toJson(), null));
        // The recreated activity, now in the restored dark theme.
        MainActivity restored = controller.get();
        assertTrue("recreated in the restored theme", restored != activity && night(restored));
        assertEquals(NIGHT_BACKGROUND, restored.backgroundColor);
    }

    /** A file of another format is refused after the confirmation, and one over 8 MB before any dialog; nothing changes. */
    @Test
    public void restoreRefusesForeignFormatAndOversizedFile() throws Exception {
        prefs("statusbar").edit().putBoolean("brightness", true).commit();
        MainActivity activity = openSettings(launch());
        Uri file = Uri.parse("content://com.example.files/document/other");

        // Well-formed JSON with the expected sections, but a "format" other than
        // "notik-sb-settings".
        JSONObject foreign = new JSONObject().put("format", "other-app").put("version", 1)
                .put("status", new JSONObject().put("brightness", false)).put("appearance", new JSONObject());
        shadowOf(context.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(foreign.toString().getBytes(StandardCharsets.UTF_8)));
        // Delivers the open-document result directly with code 402, skipping the picker.
        activity.onActivityResult(402, Activity.RESULT_OK, new Intent().setData(file));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The format is only checked after the confirmation, so the dialog still appears.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The toast is the translated prefix, then ": ", then the error message.
        assertEquals(activity.translate("Tệp sao lưu không hợp lệ") + ": Unsupported backup format", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs("statusbar").getBoolean("brightness", false));
        // The same instance shows no recreation happened.
        assertTrue("not recreated", controller.get() == activity);

        // Counted first, so any dialog opened by the oversized file would show in the size below.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // One byte over 8 MiB: 8 × 1024 × 1024 + 1 = 8 388 609 bytes of spaces.
        byte[] large = new byte[8 * 1024 * 1024 + 1];
        java.util.Arrays.fill(large, (byte) ' ');
        shadowOf(context.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(large));
        activity.onActivityResult(402, Activity.RESULT_OK, new Intent().setData(file));
        // Refused at reading, with the read/write prefix, before any confirmation.
        assertEquals(activity.translate("Không đọc/ghi được tệp") + ": Backup exceeds 8 MB", ShadowToast.getTextOfLatestToast());
        assertEquals("no dialog", dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(prefs("statusbar").getBoolean("brightness", false));
    }

    /** The developer link in the info line and the GitHub button each open their page. */
    @Test
    public void infoLinkAndGithubButtonOpenTheirPages() {
        MainActivity activity = openSettings(launch());
        // The loop keeps the last shown text view with spanned text.
        TextView info = null;
        for (TextView view : views(activity.contentLayout, TextView.class))
            if (view.getText() instanceof Spanned) info = view;
        // Exactly one clickable span, and it runs from its start to the end of the text.
        ClickableSpan[] links = ((Spanned) info.getText()).getSpans(0, info.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("sampleowner", info.getText().subSequence(((Spanned) info.getText()).getSpanStart(links[0]), info.getText().length()).toString());
        // Clicking the span starts a view intent for the developer page.
        links[0].onClick(info);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://github.com/example-user/", link.getDataString());

        text(activity, activity.contentLayout, "GitHub").performClick();
        Intent github = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, github.getAction());
        assertEquals("https://github.com/example-dev/notiksb", github.getDataString());
    }

    // ---- banners ----

    private RulesProvider systemUi() {
        // Registers the provider under its authority, and setCallingPackage makes it see every
        // call as coming from System UI.
        RulesProvider provider = Robolectric.setupContentProvider(RulesProvider.class, "cv.nguoiquanli.notiksb.rules");
        shadowOf(provider).setCallingPackage("com.android.systemui");
        return provider;
    }

    /** System UI reports in through the provider: a heartbeat, or (heartbeat false) a fresh start. */
    private void report(boolean heartbeat) {
        ContentValues values = new ContentValues();
        // The heartbeat key is put only for a heartbeat; empty values report a fresh start.
        if (heartbeat) values.put("heartbeat", 1);
        context.getContentResolver().insert(RuleSync.systemUiStartedUri, values);
        // Idled so the activity applies the report before the next assertion.
        idle();
    }

    private static TextView banner(MainActivity activity, String source) {
        // Searches only the banner area above the tab bar.
        return text(activity, activity.alertContainer, source);
    }

    /** A restart-relevant change shows the restart card; a heartbeat leaves it, a System UI start since then clears it. */
    @Test
    public void restartCardStaysUntilSystemUiHasStartedSince() {
        // The provider must exist before report inserts into it.
        systemUi();
        // A heartbeat before launch is what makes scopeGranted true here.
        report(true);
        MainActivity activity = launch();
        assertTrue(activity.scopeGranted);
        assertNull(banner(activity, "Khởi động lại System UI để áp dụng thay đổi"));
        assertEquals(View.GONE, activity.alertContainer.getVisibility());

        // Tapping the row opens status page 2.
        tap(text(activity, activity.contentLayout, "Thanh trạng thái đôi"));
        assertEquals(2, activity.statusPage);
        // The toggle marks a restart as pending in "notik_runtime" and shows the card at once.
        tap(text(activity, activity.contentLayout, "Bật thanh trạng thái đôi"));
        assertTrue(prefs("notik_runtime").getBoolean("restart_pending", false));
        assertNotNull(banner(activity, "Khởi động lại System UI để áp dụng thay đổi"));
        assertEquals(View.VISIBLE, activity.alertContainer.getVisibility());

        report(true);
        assertNotNull("a heartbeat is no restart", banner(activity, "Khởi động lại System UI để áp dụng thay đổi"));

        // A fresh start clears the pending flag and hides the whole banner area.
        report(false);
        assertFalse(prefs("notik_runtime").getBoolean("restart_pending", true));
        assertNull(banner(activity, "Khởi động lại System UI để áp dụng thay đổi"));
        assertEquals(View.GONE, activity.alertContainer.getVisibility());
    }

    /** Refuses to start any program named su, as a device without su would. */
    private static final class NoSu extends SecurityManager {
        /**
         * Both permission checks allow everything, so installing this manager blocks nothing but
         * starting su.
         */
        @Override public void checkPermission(Permission permission) {}
        @Override public void checkPermission(Permission permission, Object context) {}
        /**
         * Matches a bare "su" or any path ending in "/su".
         */
        @Override public void checkExec(String command) {
            if (command.equals("su") || command.endsWith("/su")) throw new SecurityException("Cannot run program \"su\"");
        }
    }

    /**
     * The restart button asks for root; on a device without su the failure text shows as a
     * message-only card for five seconds, and the restart card stays.
     */
    @Test
    @SuppressWarnings("removal")
    public void restartWithoutSuShowsTheFailureText() throws Exception {
        // An expanded rule from before the current expand engine asks for a restart on launch.
        RuleSync.saveRules(context, new HashSet<>(Set.of(new NotificationRule(0, "com.example.mail", 7, 5, null, null))), true);
        // Launched without any report, so the restart card comes from the stored rule alone.
        MainActivity activity = launch();
        TextView card = banner(activity, "Khởi động lại System UI để áp dụng thay đổi");
        // The card's restart button is found among the siblings of its text.
        View restart = text(activity, (View) card.getParent(), "Khởi động lại");
        // Installed just around the click and the wait, and removed in finally even when an
        // assertion fails.
        System.setSecurityManager(new NoSu());
        try {
            restart.performClick();
            assertEquals(activity.translate("Đang yêu cầu quyền root…"), ShadowToast.getTextOfLatestToast());
            // The failure arrives from outside the main thread, so this polls up to 500 × 10 ms =
            // 5 s, idling the main looper each time, until pendingWarning is set.
            for (int wait = 0; wait < 500 && activity.pendingWarning == null; wait++) {
                Thread.sleep(10);
                idle();
            }
        } finally {
            System.setSecurityManager(null);
        }
        TextView failure = banner(activity, "Cần cấp quyền root để khởi động lại System UI");
        assertNotNull(failure);
        // A parent with one child is a card holding only the message, with no button.
        assertEquals("message only", 1, ((ViewGroup) failure.getParent()).getChildCount());
        assertNotNull(banner(activity, "Khởi động lại System UI để áp dụng thay đổi"));

        // 5.1 s passes the five-second timeout of the failure card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_100));
        assertNull(banner(activity, "Cần cấp quyền root để khởi động lại System UI"));
        assertNotNull(banner(activity, "Khởi động lại System UI để áp dụng thay đổi"));
    }

    /**
     * Progress without System UI scope asks for the overlay permission and, on the lock screen,
     * for the accessibility service; each card opens its settings page, and both go once granted.
     */
    @Test
    public void permissionCardsWhileProgressNeedsThem() {
        // Both the overlay and the lock screen cards depend on these two settings.
        prefs("statusbar").edit().putBoolean("progress_enabled", true).putBoolean("progress_lockscreen", true).commit();
        // No overlay permission, and no heartbeat is reported, so System UI scope is not granted.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch();
        TextView overlay = banner(activity, "Cho phép hiển thị trên ứng dụng khác để dùng thanh tiến trình không cần LSPosed");
        TextView accessibility = banner(activity, "Bật Trợ năng để hiện tiến trình trên màn hình khóa");
        assertNotNull(overlay);
        assertNotNull(accessibility);

        text(activity, (View) overlay.getParent(), "Mở cài đặt").performClick();
        Intent overlaySettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());
        // The overlay page is opened for this app's package.
        assertEquals("package:cv.nguoiquanli.notiksb", overlaySettings.getDataString());
        text(activity, (View) accessibility.getParent(), "Mở cài đặt").performClick();
        Intent accessibilitySettings = shadowOf(activity).getNextStartedActivity();
        // The accessibility page names the service through the component name extra.
        assertEquals("android.settings.ACCESSIBILITY_DETAILS_SETTINGS", accessibilitySettings.getAction());
        assertEquals("cv.nguoiquanli.notiksb/cv.nguoiquanli.notiksb.ProgressAccessService",
                accessibilitySettings.getStringExtra(Intent.EXTRA_COMPONENT_NAME));

        ShadowSettings.setCanDrawOverlays(true);
        // A colon-separated list whose entry for this app spells the package in capitals; the
        // cards still go, so the check accepts that spelling.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.reader/.Reader:CV.NGUOIQUANLI.NOTIKSB/cv.nguoiquanli.notiksb.ProgressAccessService");
        // Pausing and resuming makes the activity check the permissions again.
        controller.pause().resume();
        assertNull(banner(activity, "Cho phép hiển thị trên ứng dụng khác để dùng thanh tiến trình không cần LSPosed"));
        assertNull(banner(activity, "Bật Trợ năng để hiện tiến trình trên màn hình khóa"));
        assertEquals(View.GONE, activity.alertContainer.getVisibility());
    }

    /** Without System UI scope a locked page stays shut and shows the LSPosed warning with a restart button for five seconds. */
    @Test
    public void lockedPageShowsTheLsposedWarningUntilItTimesOut() {
        // No System UI report, so scopeGranted is false.
        MainActivity activity = launch();
        assertFalse(activity.scopeGranted);
        // Tapping the gestures row keeps the activity on status page 0.
        tap(text(activity, activity.contentLayout, "Cử chỉ"));
        assertEquals(0, activity.statusPage);
        TextView warning = banner(activity, "Cấp phạm vi System UI trong LSPosed rồi khởi động lại System UI.");
        assertNotNull(warning);
        assertNotNull(text(activity, (View) warning.getParent(), "Khởi động lại"));

        // At 4.9 s the warning is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_900));
        assertNotNull(banner(activity, "Cấp phạm vi System UI trong LSPosed rồi khởi động lại System UI."));
        // Another 0.2 s, 5.1 s in all, passes the five-second timeout, and the empty banner area
        // is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(banner(activity, "Cấp phạm vi System UI trong LSPosed rồi khởi động lại System UI."));
        assertEquals(View.GONE, activity.alertContainer.getVisibility());
    }
}
