/*
 * Robolectric tests that launch the settings activity from a launcher intent and work it only
 * through what is visible on screen. Helpers walk the visible view tree to read labels. They climb
 * from a label to its clickable row, or to the first widget of a given type in an enclosing row,
 * and then tap, choose, type, hold or press back. Each test seeds the device-protected "statusbar"
 * preferences before launch and may fake a System UI heartbeat through the rules provider. It then
 * checks stored preferences, notifications on the status-bar URI and the "restart_pending" flag.
 * The main looper is idled after every action so posted work has run before any assertion.
 */
package cv.nguoiquanli.notiksb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

import app.progress.RuleSync;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSystemClock;

/** The settings screen, driven as a user drives it: taps, typing and back, on a phone set to Vietnamese. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "vi")
public class MainActivityTest {
    /**
     * Application context shared by every helper; preferences are always reached through its
     * device-protected storage context.
     */
    private Context context;
    /**
     * Kept so the heartbeat helper can set the calling package on this provider instance.
     */
    private RulesProvider provider;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registered under the rules authority, so inserts made through the content resolver to
        // RuleSync URIs land in this instance.
        provider = Robolectric.setupContentProvider(RulesProvider.class, "cv.nguoiquanli.notiksb.rules");
        // A phone that has been up a while: Robolectric's clock starts at boot.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    /**
     * Builds the activity from a launcher intent, the way the home screen starts it.
     */
    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, MainActivity.class.getName());
        // setup() runs create, start and resume, so the first page is laid out before any
        // assertion.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** System UI with the module loaded reports its heartbeat, as HeartbeatTask kind 2 does. */
    private void systemUiHeartbeat() {
        // Makes the insert come from System UI's package, as a real report would.
        shadowOf(provider).setCallingPackage("com.android.systemui");
        ContentValues values = new ContentValues();
        // Stamped with the current elapsedRealtime, which setUp has moved a minute past boot.
        values.put("heartbeat", SystemClock.elapsedRealtime());
        context.getContentResolver().insert(RuleSync.systemUiStartedUri, values);
        // Lets any observer notified by the insert run before the test looks at the page again.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs(String name) {
        // Reads and seeds the device-protected store, the one the assertions expect the app to
        // write.
        return context.createDeviceProtectedStorageContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * False when the key has never been written.
     */
    private boolean restartPending() {
        return prefs("notik_runtime").getBoolean("restart_pending", false);
    }

    /**
     * Sets both restart flags to false and stores the current settings key as the baseline, so
     * later restartPending checks reflect only what the test does next; commit() writes
     * synchronously, so the next read already sees it.
     */
    private void clearRestartPending() {
        prefs("notik_runtime").edit().putBoolean("restart_pending", false).putBoolean("restart_install_pending", false)
                .putString("restart_baseline", app.progress.StatusTextFormatter.buildSettingsKey(context)).commit();
    }

    /**
     * Searches Robolectric's record of content-resolver notifications; nothing here clears that
     * record, so once this returns true it stays true for the rest of the test.
     */
    private boolean statusBarNotified() {
        return shadowOf(context.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(notified -> notified.uri.equals(RuleSync.statusBarUri));
    }

    /**
     * Depth-first walk in child order that skips a view which is not VISIBLE together with its
     * whole subtree, so rows on hidden pages or under collapsed sections never match.
     */
    private static List<View> views(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * Non-empty texts of visible TextViews in tree order. EditText is left out so field contents
     * don't mix with labels; tests read element 0 as the current page's title.
     */
    private static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    /**
     * Returns the first visible TextView whose whole text equals the given one; the failure
     * message lists every shown text so a wrong page is easy to see.
     */
    private static TextView label(MainActivity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        throw new AssertionError("not shown: " + text + " in " + texts(activity));
    }

    /** Taps the row (or button) that shows this text. */
    private static void tap(MainActivity activity, String text) {
        View view = label(activity, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /**
     * Widens the search one ancestor at a time and returns the first view of the type in that
     * ancestor's visible subtree, so it picks the widget that shares the closest container with
     * the label. The loop ends only by returning.
     */
    private static <T extends View> T inRow(MainActivity activity, String text, Class<T> type) {
        View row = label(activity, text);
        while (true) {
            row = (View) row.getParent();
            for (View view : views(row, new ArrayList<>())) if (type.isInstance(view)) return type.cast(view);
        }
    }

    private static boolean switchOn(MainActivity activity, String text) {
        // Works with any switch or checkbox class, since it only asks for a CompoundButton.
        return inRow(activity, text, CompoundButton.class).isChecked();
    }

    /** Opens the dropdown under this label and picks the option. */
    private static void choose(MainActivity activity, String text, String option) {
        AutoCompleteTextView field = inRow(activity, text, AutoCompleteTextView.class);
        // Clicking the field opens its dropdown, and Robolectric records the popup as the latest
        // one.
        field.performClick();
        idle();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        ListAdapter adapter = field.getAdapter();
        // Items are compared with equals, so they must be the displayed strings; an option that is
        // not found clicks nothing.
        for (int position = 0; position < adapter.getCount(); position++)
            if (option.equals(adapter.getItem(position))) popup.performItemClick(position);
        idle();
    }

    /** Types into the field under this label and presses the keyboard's done key. */
    private static void type(MainActivity activity, String text, String value) {
        EditText field = inRow(activity, text, EditText.class);
        // Focus comes first, as when a user taps into the field.
        field.requestFocus();
        field.setText(value);
        // Sends the done action to the field's editor-action handling, as the keyboard's done key
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * Holds one touch for millis by advancing the main looper between down and up, so timers
     * started on down run only if the hold is long enough; the number-row test uses 300 and 800 ms
     * to land on either side of the reset.
     */
    private static void press(View view, long millis) {
        // Both events share this down time, so they form one gesture; coordinates are 0,0 inside
        // the view.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private static void backKey(MainActivity activity) {
        // Sends a full key press, down then up, since back handling may act on either.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void startsOnStatusPageWithFourEntriesAndTwoTabs() {
        MainActivity activity = launch();
        // Tree order: the page title, then four entries each with title, subtitle and chevron,
        // then the two tab labels at the bottom.
        assertEquals(List.of("Thanh trạng thái",
                "Cử chỉ", "Điều khiển độ sáng và chạm hai lần", "›",
                "Thanh trạng thái đôi", "Đồng hồ, ngày, biểu tượng và kích thước", "›",
                "Thanh tiến trình", "Theo dõi tải xuống, media và hẹn giờ", "›",
                "Tốc độ mạng", "Theo dõi chiều tải lên và tải xuống", "›",
                "Thanh trạng thái", "Thông báo"), texts(activity));
        assertEquals(2, activity.tabBar.getChildCount());
        assertTrue(activity.tabBar.getChildAt(0).isSelected());
    }

    @Test
    public void systemUiPagesWaitUntilSystemUiReports() {
        MainActivity activity = launch();
        // With no heartbeat yet, the tap stays on the root page and shows the scope hint instead.
        tap(activity, "Cử chỉ");
        assertEquals("Thanh trạng thái", texts(activity).get(0));
        assertTrue(texts(activity).contains("Cấp phạm vi System UI trong LSPosed rồi khởi động lại System UI."));
        systemUiHeartbeat();
        // After the heartbeat, the same tap opens the page.
        tap(activity, "Cử chỉ");
        assertEquals("Cử chỉ", texts(activity).get(0));
    }

    /** Pages 1, 2, 10 and 12: switch rows. */
    @Test
    public void switchRowsStoreNotifyAndMarkRestart() {
        // Seeded before launch so the page shows the stored value when it is built.
        prefs("statusbar").edit().putBoolean("gesture_double_tap", true).commit();
        MainActivity activity = launch();
        systemUiHeartbeat();
        // Cleared after the heartbeat so every later flag check starts from a fresh baseline.
        clearRestartPending();
        tap(activity, "Cử chỉ");
        assertTrue(switchOn(activity, "Chạm hai lần để tắt màn hình"));
        assertFalse(switchOn(activity, "Vuốt điều chỉnh độ sáng"));
        // The brightness switch notifies the status bar but does not mark a restart.
        tap(activity, "Vuốt điều chỉnh độ sáng");
        assertTrue(prefs("statusbar").getBoolean("brightness", false));
        assertTrue(statusBarNotified());
        assertFalse(restartPending());

        backKey(activity);
        tap(activity, "Thanh trạng thái đôi");
        // The side rows stay hidden while the master switch is off.
        assertFalse(texts(activity).contains("Bên phải"));
        // Turning the dual bar on also turns on both sides and marks a restart.
        tap(activity, "Bật thanh trạng thái đôi");
        assertTrue(prefs("statusbar").getBoolean("dual_enabled", false));
        assertTrue(prefs("statusbar").getBoolean("left", false));
        assertTrue(prefs("statusbar").getBoolean("right", false));
        assertTrue(restartPending());
        tap(activity, "Bên phải");
        tap(activity, "Biểu tượng chỉ báo");
        // Cleared again so the battery toggle is judged on its own; its row shows on although no
        // value is stored.
        clearRestartPending();
        assertTrue(switchOn(activity, "Biểu tượng pin"));
        tap(activity, "Biểu tượng pin");
        assertFalse(prefs("statusbar").getBoolean("right_battery", true));
        assertTrue(restartPending());
    }

    /** Page 9: dropdown rows. */
    @Test
    public void dropdownRowsStoreTheChoiceAndRebuild() {
        // The date position is seeded so the dropdown's label can be checked against a stored
        // value.
        prefs("statusbar").edit().putBoolean("dual_enabled", true).putBoolean("left", true).putString("date_position", "right").commit();
        MainActivity activity = launch();
        systemUiHeartbeat();
        tap(activity, "Thanh trạng thái đôi");
        tap(activity, "Bên trái");
        assertEquals("Bên phải", inRow(activity, "Vị trí ngày", AutoCompleteTextView.class).getText().toString());
        assertEquals("Bật", inRow(activity, "Hiển thị đồng hồ", AutoCompleteTextView.class).getText().toString());
        // The format row appears only once the clock mode is custom.
        assertFalse(texts(activity).contains("Định dạng đồng hồ"));
        choose(activity, "Hiển thị đồng hồ", "Tùy biến");
        assertEquals("custom", prefs("statusbar").getString("clock_mode", null));
        assertTrue(statusBarNotified());
        assertTrue(texts(activity).contains("Định dạng đồng hồ"));
        assertEquals("Tùy biến", inRow(activity, "Hiển thị đồng hồ", AutoCompleteTextView.class).getText().toString());
    }

    /** Page 11: number rows save in range, refuse out of range and reset on a 0.8 s press. */
    @Test
    public void numberRowsSaveRefuseAndResetOnLongPress() {
        // Numbers are stored as strings, so the seed is "40".
        prefs("statusbar").edit().putBoolean("dual_enabled", true).putString("height", "40").commit();
        MainActivity activity = launch();
        systemUiHeartbeat();
        tap(activity, "Thanh trạng thái đôi");
        tap(activity, "Thiết lập chung");
        clearRestartPending();
        String row = "Chiều cao thanh trạng thái (dp)";
        assertEquals("40", inRow(activity, row, EditText.class).getText().toString());
        type(activity, row, "30");
        assertEquals("30", prefs("statusbar").getString("height", null));
        assertTrue(statusBarNotified());
        assertTrue(restartPending());
        // 500 is refused, so the stored value stays 30.
        type(activity, row, "500");
        assertEquals("30", prefs("statusbar").getString("height", null));

        ImageView reset = inRow(activity, row, ImageView.class);
        // A 300 ms hold is too short to reset and changes nothing.
        press(reset, 300);
        assertEquals("30", prefs("statusbar").getString("height", null));
        clearRestartPending();
        // An 800 ms hold removes the key, and the field then shows 35.
        press(reset, 800);
        assertFalse(prefs("statusbar").contains("height"));
        assertEquals("35", inRow(activity, row, EditText.class).getText().toString());
        assertTrue(restartPending());
    }

    /** Pages 3, 5, 6 and 7 open without System UI: the master switch, style, sources and colour. */
    @Test
    public void progressPagesStoreTheirSettings() {
        // Seeded so the portrait dropdown is expected to show this style by its label.
        prefs("statusbar").edit().putString("progress_style", "circular").commit();
        MainActivity activity = launch();
        tap(activity, "Thanh tiến trình");
        // The sub-page rows stay hidden while the master switch is off.
        assertFalse(texts(activity).contains("Kiểu hiển thị"));
        tap(activity, "Bật thanh tiến trình");
        assertTrue(prefs("statusbar").getBoolean("progress_enabled", false));
        assertTrue(texts(activity).containsAll(List.of("Kiểu hiển thị", "Nguồn tiến trình", "Màu sắc", "Theo ứng dụng")));

        tap(activity, "Kiểu hiển thị");
        assertEquals("Vòng tròn", inRow(activity, "Chiều dọc", AutoCompleteTextView.class).getText().toString());
        choose(activity, "Chiều dọc", "Tắt");
        assertEquals("off", prefs("statusbar").getString("progress_style_portrait", null));
        // Negative offsets are accepted and stored exactly as typed.
        type(activity, "Dịch ngang (dp)", "-40");
        assertEquals("-40", prefs("statusbar").getString("progress_circle_x", null));

        backKey(activity);
        tap(activity, "Nguồn tiến trình");
        // The downloads source shows on when nothing is stored.
        assertTrue(switchOn(activity, "Tải xuống có dữ liệu tiến độ"));
        tap(activity, "Tải xuống có dữ liệu tiến độ");
        assertFalse(prefs("statusbar").getBoolean("progress_downloads", true));

        backKey(activity);
        tap(activity, "Màu sắc");
        choose(activity, "Màu thanh tiến trình", "Màu tùy chọn");
        assertEquals("custom", prefs("statusbar").getString("progress_color_mode", null));
        type(activity, "Màu HEX", "#FF0000");
        assertEquals("#FF0000", prefs("statusbar").getString("progress_custom_color", null));
        assertTrue(statusBarNotified());
    }

    /** Page 8: each app's colour row is paired with the app's on/off flag. */
    @Test
    public void perAppColourRowsPairWithTheAppsFlag() {
        // The package name doubles as the row label on the per-app page.
        String app = "com.example.player";
        // The known-apps set decides which per-app rows are listed.
        prefs("statusbar").edit().putBoolean("progress_enabled", true)
                .putStringSet("progress_known_apps", java.util.Set.of(app)).commit();
        MainActivity activity = launch();
        tap(activity, "Thanh tiến trình");
        tap(activity, "Theo ứng dụng");
        // With no per-app flag stored, the row shows the follow-general option.
        assertEquals("Theo thiết lập chung", inRow(activity, app, AutoCompleteTextView.class).getText().toString());
        // Choosing an own colour sets both the app flag and the colour mode, and adds a HEX row
        // labelled with the package.
        choose(activity, app, "Màu riêng");
        assertTrue(prefs("statusbar").getBoolean("progress_app_" + app, false));
        assertEquals("custom", prefs("statusbar").getString("progress_color_" + app, null));
        assertTrue(texts(activity).contains("Màu HEX · " + app));
        // Choosing off clears only the flag: the colour mode stays custom, while the dropdown
        // shows off and the HEX row hides.
        choose(activity, app, "Tắt");
        assertFalse(prefs("statusbar").getBoolean("progress_app_" + app, true));
        assertEquals("custom", prefs("statusbar").getString("progress_color_" + app, null));
        assertEquals("Tắt", inRow(activity, app, AutoCompleteTextView.class).getText().toString());
        assertFalse(texts(activity).contains("Màu HEX · " + app));
    }

    /** Page 4: rows under the master switch follow the stored layout and arrow choices. */
    @Test
    public void networkSpeedPageFollowsItsSwitches() {
        MainActivity activity = launch();
        systemUiHeartbeat();
        tap(activity, "Tốc độ mạng");
        // With the switch off, the page holds only its title and the switch.
        assertEquals(List.of("Tốc độ mạng", "Hiển thị tốc độ mạng"), texts(activity));
        tap(activity, "Hiển thị tốc độ mạng");
        assertTrue(prefs("statusbar").getBoolean("network_enabled", false));
        assertTrue(texts(activity).containsAll(List.of("Khoảng cách hai dòng (dp)", "Kiểu mũi tên")));
        // The horizontal layout hides the line-spacing row.
        choose(activity, "Bố cục", "Nằm ngang");
        assertEquals("horizontal", prefs("statusbar").getString("network_layout", null));
        assertFalse(texts(activity).contains("Khoảng cách hai dòng (dp)"));
        // Turning the arrows off hides the arrow-style row.
        tap(activity, "Mũi tên tải lên và tải xuống");
        assertFalse(prefs("statusbar").getBoolean("network_arrows", true));
        assertFalse(texts(activity).contains("Kiểu mũi tên"));
        type(activity, "Ngưỡng hiển thị (K/s; 0 = tắt)", "5000");
        assertEquals("5000", prefs("statusbar").getString("network_threshold", null));
    }

    /**
     * Needs dual_enabled and right already stored and a heartbeat sent, or the taps stop at the
     * root page.
     */
    private static void openRightIndicators(MainActivity activity) {
        tap(activity, "Thanh trạng thái đôi");
        tap(activity, "Bên phải");
        tap(activity, "Biểu tượng chỉ báo");
        assertEquals("Biểu tượng chỉ báo", texts(activity).get(0));
    }

    /** The arrow and the back key. */
    @Test
    public void backArrowAndBackKeyGoToTheParentPage() {
        prefs("statusbar").edit().putBoolean("dual_enabled", true).putBoolean("right", true).commit();
        MainActivity activity = launch();
        systemUiHeartbeat();
        openRightIndicators(activity);
        // The header arrow is found by its content description, since it has no text.
        for (View view : views(activity.headerLayout, new ArrayList<>()))
            if ("Quay lại".contentEquals(String.valueOf(view.getContentDescription()))) view.performClick();
        assertEquals("Bên phải", texts(activity).get(0));
        backKey(activity);
        assertEquals("Thanh trạng thái đôi", texts(activity).get(0));
        backKey(activity);
        assertEquals("Thanh trạng thái", texts(activity).get(0));
        // The root page still takes one more back, which finishes the activity.
        assertFalse(activity.isFinishing());
        backKey(activity);
        assertTrue(activity.isFinishing());
    }

    /**
     * With predictive back on, the system drives the top callback as the finger moves. The manifest's
     * flag is set here by hand: Debian's aapt leaves it out of the resource package Robolectric reads.
     */
    @Test
    public void predictiveBackFollowsTheGestureAndGoesToTheParentPage() {
        // Set before launch so the activity starts with the callback path in effect.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        prefs("statusbar").edit().putBoolean("dual_enabled", true).putBoolean("right", true).commit();
        MainActivity activity = launch();
        systemUiHeartbeat();
        openRightIndicators(activity);
        // The top callback is the activity's own, cast to the animation interface so progress can
        // be driven by hand.
        OnBackAnimationCallback callback = (OnBackAnimationCallback)
                activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        // Touch at 0,500 from the left edge; progress 0.5 then shifts the header right and shrinks
        // the content.
        callback.onBackStarted(new BackEvent(0, 500, 0f, BackEvent.EDGE_LEFT));
        callback.onBackProgressed(new BackEvent(100, 500, 0.5f, BackEvent.EDGE_LEFT));
        assertTrue(activity.headerLayout.getTranslationX() > 0);
        assertTrue(activity.scrollView.getScaleX() < 1);
        // Cancelling animates back; 500 ms of idling lets that finish, after which every transform
        // is back to identity and the page is unchanged.
        callback.onBackCancelled();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (View view : new View[] {activity.headerLayout, activity.scrollView}) {
            assertEquals(0f, view.getTranslationX(), 0f);
            assertEquals(1f, view.getScaleX(), 0f);
            assertEquals(1f, view.getAlpha(), 0f);
        }
        assertEquals("Biểu tượng chỉ báo", texts(activity).get(0));

        callback.onBackStarted(new BackEvent(0, 500, 0f, BackEvent.EDGE_LEFT));
        // Full progress followed by invoke goes up to the parent page.
        callback.onBackProgressed(new BackEvent(300, 500, 1f, BackEvent.EDGE_LEFT));
        callback.onBackInvoked();
        idle();
        assertEquals("Bên phải", texts(activity).get(0));
    }
}
