/*
 * Robolectric tests that load the module's hooks into a simulated System UI and check two overlays
 * it draws: a network speed readout on the status bar and a progress bar. Each test writes
 * device-protected preferences and notifies RuleSync's URIs so the hooked side reads them again.
 * It then shows a status bar view in a window, lets the main looper run for a set number of
 * milliseconds, and inspects what views draw through a recording Canvas or which windows the
 * window manager holds. A proxy window manager lets a test refuse chosen windows and record the
 * calls that reach the real one.
 */
package app.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.systemui.SystemUIApplication;
import com.android.systemui.battery.BatteryMeterView;
import com.android.systemui.battery.BatteryMeterViewController;
import com.android.systemui.screenshot.ScreenshotController;
import com.android.systemui.shade.ShadeExpansionStateManager;
import com.android.systemui.statusbar.CommandQueue;
import com.android.systemui.statusbar.phone.KeyguardStatusBarView;
import com.android.systemui.statusbar.phone.PhoneStatusBarView;

import cv.nguoiquanli.notiksb.Hooks;
import cv.nguoiquanli.notiksb.RulesProvider;

import io.github.libxposed.api.XposedHost;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The network speed and the progress bar that the module draws inside System UI. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SystemUIApplication.class)
public class SystemUiOverlaysTest {
    /**
     * The Robolectric application, built as SystemUIApplication by the Config; its base context is
     * the one the hooked attach receives.
     */
    private Application app;
    /**
     * Robolectric's own window manager: refusing forwards to it, and progressWindow reads its
     * windows through its shadow.
     */
    private WindowManager windowManager;
    /** Calls that reached the system's window manager through the status bar's context. */
    private final List<String> windowCalls = new ArrayList<>();

    /** LSPosed loads the module into System UI, whose application then attaches. */
    @Before
    public void loadIntoSystemUi() throws Exception {
        app = RuntimeEnvironment.getApplication();
        windowManager = app.getSystemService(WindowManager.class);
        // Registers the provider under the authority the module uses, and makes its requests
        // appear to come from System UI's package.
        shadowOf(Robolectric.setupContentProvider(RulesProvider.class, "cv.nguoiquanli.notiksb.rules"))
                .setCallingPackage("com.android.systemui");
        // Hooks are registered for System UI before attach is invoked, so the hooked attach is the
        // one that runs.
        XposedHost.packageReady(new Hooks(), "com.android.systemui", getClass().getClassLoader());
        XposedHost.invoke(Application.class.getDeclaredMethod("attach", Context.class),
                new SystemUIApplication(), app.getBaseContext());
    }

    @After
    public void unload() {
        XposedHost.reset();
    }

    private SharedPreferences prefs(String name) {
        return app.createDeviceProtectedStorageContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void idle(long millis) {
        // idleFor advances the fake clock by this much and runs each main-looper task that falls
        // due within it, so timed updates fire as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** System UI calls a hooked member. */
    private static void call(Object target, String name, Object... args) {
        // Matches by name and argument count only; parameter types are not compared, so the first
        // declared method of that shape is the one invoked.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Goes through XposedHost.invoke so that the module's hooks run around the member,
                // as when System UI makes the call.
                XposedHost.invoke(method, target, args);
                return;
            }
        }
        // The method name is the failure message, so a failing test shows which member was not
        // found.
        throw new AssertionError(name);
    }

    /** A context whose window manager refuses the windows the predicate names, as a system without the permission does. */
    private Context refusing(Predicate<WindowManager.LayoutParams> refused) {
        WindowManager checked = (WindowManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    // A refused addView throws before the call is recorded, so refused windows
                    // never appear in windowCalls; the overlay fallback test relies on this.
                    if (method.getName().equals("addView") && refused.test((WindowManager.LayoutParams) args[1])) {
                        throw new WindowManager.BadTokenException("refused");
                    }
                    windowCalls.add(method.getName());
                    // Every other call is recorded by name and then passed to the real window
                    // manager.
                    return method.invoke(windowManager, args);
                });
        // Only the window service is redirected; every other service lookup still goes to the
        // application.
        return new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return WINDOW_SERVICE.equals(name) ? checked : super.getSystemService(name);
            }
        };
    }

    /** System UI adds a window for root, which the window manager lays out and shows. */
    private void addWindow(View root) {
        // The window is 32 dp tall, rounded to pixels; at density 2 that is 64 px.
        windowManager.addView(root, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(32 * app.getResources().getDisplayMetrics().density),
                WindowManager.LayoutParams.TYPE_STATUS_BAR, 0, 0));
        idle(10);
        // Marks the window's app as visible so its views count as shown; the idles before and
        // after let the window's layout pass run.
        root.getViewRootImpl().dispatchAppVisibility(true);
        idle(10);
    }

    /** ... then the hooked attach of the view (root itself when null) runs. */
    private <T extends View> T showInWindow(T root, View attached) {
        addWindow(root);
        // Runs the hooked onAttachedToWindow after the window exists; the 500 ms idle that follows
        // lets the work it posts run.
        call(attached == null ? root : attached, "onAttachedToWindow");
        idle(500);
        return root;
    }

    /** What a view draws: text runs and bar shapes, in the view's own coordinates. */
    private static final class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<float[]> textPositions = new ArrayList<>();
        final List<RectF> bars = new ArrayList<>();
        /**
         * Size and typeface of the last text drawn, which tests use to check the readout's font.
         */
        float textSize;
        Typeface typeface;

        Drawn(View view) {
            // Sizes are clamped to at least 1 because createBitmap rejects a zero width or height,
            // which a view that was never laid out has.
            super(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            textPositions.add(new float[] {x, y});
            textSize = paint.getTextSize();
            typeface = paint.getTypeface();
        }

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            // Copied because the caller may reuse and change the same RectF after drawing.
            bars.add(new RectF(rect));
        }
    }

    // ---- network speed ----

    @Test
    public void networkSpeedIsDrawnOnTheStatusBarAsSet() {
        // Speed in bits with steps of 1000, sampled every 2000 ms, threshold 1, triangle markers,
        // 12 dp bold text.
        prefs("statusbar").edit().putBoolean("network_enabled", true).putString("network_unit", "bits_1000")
                .putString("network_interval", "2000").putString("network_threshold", "1")
                .putString("network_marker", "triangle").putString("network_size", "12")
                .putBoolean("network_bold", true).commit();
        ShadowTrafficStats.setTotalRxBytes(1_000);
        ShadowTrafficStats.setTotalTxBytes(1_000);
        PhoneStatusBarView bar = showInWindow(new PhoneStatusBarView(app, null), null);
        // After the bar is shown, received bytes grow by 2,000,000 and sent bytes grow by 100.
        ShadowTrafficStats.setTotalRxBytes(2_001_000);
        ShadowTrafficStats.setTotalTxBytes(1_100);

        // Counting from attach: 500 ms in showInWindow plus 1,300 ms is 1,800 ms, before the first
        // 2,000 ms sample, so both speeds still read zero.
        idle(1_300);
        assertEquals(List.of("▲", "0.00b/s", "▼", "0.00b/s"), new Drawn(bar).texts);
        // Now 2,100 ms have passed, so one sample has been taken.
        idle(300);
        Drawn drawn = new Drawn(bar);
        // 2 MB in 2 s is 8 Mb/s; the upload's 400 b/s stays under the 1 Kb/s threshold.
        assertEquals(List.of("▲", "0.00b/s", "▼", "8.00Mb/s"), drawn.texts);
        // Two lines by default, the upload above; 12 dp bold.
        assertTrue(drawn.textPositions.get(1)[1] < drawn.textPositions.get(3)[1]);
        assertEquals(12 * app.getResources().getDisplayMetrics().density, drawn.textSize, 0.5f);
        assertSame(Typeface.DEFAULT_BOLD, drawn.typeface);

        prefs("statusbar").edit().putString("network_layout", "horizontal").putBoolean("network_arrows", false).commit();
        // The hooked side learns of the change only through this notification; committing the
        // preferences alone would not redraw the readout.
        app.getContentResolver().notifyChange(RuleSync.statusBarUri, null);
        idle(10);
        drawn = new Drawn(bar);
        assertEquals(List.of("0.00b/s", "0.00b/s"), drawn.texts);
        // Horizontal layout puts both runs on one baseline, and the second run drawn is placed
        // left of the first.
        assertEquals(drawn.textPositions.get(0)[1], drawn.textPositions.get(1)[1], 0f);
        assertTrue(drawn.textPositions.get(1)[0] < drawn.textPositions.get(0)[0]);
    }

    @Test
    public void networkSpeedHidesWhileTheShadeOrQuickSettingsIsOpen() {
        prefs("statusbar").edit().putBoolean("network_enabled", true).commit();
        PhoneStatusBarView bar = showInWindow(new PhoneStatusBarView(app, null), null);
        // The shade manager is a fresh instance; the hooks hide the readout from calls made on it.
        ShadeExpansionStateManager shade = new ShadeExpansionStateManager();
        // Four text runs: a marker and a speed for each direction.
        assertEquals(4, new Drawn(bar).texts.size());

        // Panel expansion 0.4, with the panel flagged as expanded and tracking.
        call(shade, "onPanelExpansionChanged", 0.4f, true, true);
        idle(200);
        assertTrue(new Drawn(bar).texts.isEmpty());
        call(shade, "onPanelExpansionChanged", 0f, false, false);
        idle(200);
        assertEquals(4, new Drawn(bar).texts.size());

        call(shade, "onQsExpansionChanged", true);
        idle(200);
        assertTrue(new Drawn(bar).texts.isEmpty());
        call(shade, "onQsExpansionChanged", false);
        idle(200);
        assertEquals(4, new Drawn(bar).texts.size());
    }

    // ---- progress bar ----

    private void publishProgress() {
        // A download at 40 of 100 that expires ten minutes from now on the elapsedRealtime clock,
        // kept in a separate runtime preference file.
        prefs("notik_progress_runtime").edit().putString("kind", "download").putLong("position", 40)
                .putLong("max", 100).putLong("expires", SystemClock.elapsedRealtime() + 600_000).commit();
        app.getContentResolver().notifyChange(RuleSync.progressUri, null);
    }

    private void enableProgress(String... switches) {
        SharedPreferences.Editor editor = prefs("statusbar").edit().putBoolean("progress_enabled", true);
        // Each named switch is stored as true next to progress_enabled.
        for (String key : switches) editor.putBoolean(key, true);
        editor.commit();
        publishProgress();
    }

    /** The window the module added for its bar. */
    private ProgressView progressWindow() {
        // The module's bar is found by type among all the windows Robolectric's window manager
        // holds; the test fails if there is none.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof ProgressView) return (ProgressView) view;
        }
        throw new AssertionError("no progress window");
    }

    /** The 40 % fill of the default linear bar across the top of a view as wide as host. */
    private RectF fill(View host) {
        // Starts at the top-left corner; the height is 3 dp rounded half up, so at density 2 it is
        // 6 px and at 1.5 it is 5 px.
        return new RectF(0, 0, host.getWidth() * 0.4f, (int) (3 * app.getResources().getDisplayMetrics().density + 0.5f));
    }

    @Test
    public void progressBarShowsInItsOwnWindowOverTheStatusBar() {
        enableProgress();
        PhoneStatusBarView bar = showInWindow(new PhoneStatusBarView(app, null), null);
        ProgressView window = progressWindow();
        assertEquals(2015, ((WindowManager.LayoutParams) window.getLayoutParams()).type);
        // The progress window follows the status bar view it was attached for.
        assertSame(bar, window.anchorView);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(List.of(fill(bar)), new Drawn(window).bars);
    }

    @Test
    public void progressBarGoesIntoTheStatusBarsOverlayWhenNoWindowCanBeAdded() {
        enableProgress();
        // Every window is refused, so the bar can only appear inside the status bar's own drawing.
        PhoneStatusBarView bar = showInWindow(new PhoneStatusBarView(refusing(params -> true), null), null);
        assertFalse(windowCalls.contains("addView"));
        assertTrue(new Drawn(bar).bars.contains(fill(bar)));
    }

    @Test
    public void progressBarShowsOnTheLockScreenStatusBar() {
        enableProgress("progress_lockscreen");
        KeyguardManager keyguardManager = app.getSystemService(KeyguardManager.class);
        // The lock screen reads as locked before the keyguard bar attaches, and
        // progress_lockscreen is on.
        shadowOf(keyguardManager).setKeyguardLocked(true);
        FrameLayout keyguard = new FrameLayout(app);
        KeyguardStatusBarView statusBar = new KeyguardStatusBarView(app, null);
        keyguard.addView(statusBar);
        showInWindow(keyguard, statusBar);
        assertTrue(new Drawn(keyguard).bars.contains(fill(keyguard)));

        // Unlocked, the lock screen's bar fades out at the next progress update.
        shadowOf(keyguardManager).setKeyguardLocked(false);
        // The lock state is read again only at a progress update, so republishing is what starts
        // the fade, and the 500 ms idle lets it finish.
        publishProgress();
        idle(500);
        assertFalse(new Drawn(keyguard).bars.contains(fill(keyguard)));
    }

    @Test
    public void progressBarFollowsTheLockScreenFaceWidget() {
        enableProgress();
        FrameLayout host = new FrameLayout(app);
        FrameLayout widget = new FrameLayout(app);
        BatteryMeterView battery = new BatteryMeterView(app, null);
        // The tag marks the battery view as part of the face widget; the bar then anchors to the
        // window's root, host, not to the widget.
        battery.setTag("PluginFaceWidgetManager");
        widget.addView(battery);
        host.addView(widget);
        addWindow(host);
        call(new BatteryMeterViewController(battery), "onViewAttached");
        idle(500);
        assertSame(host, progressWindow().anchorView);
        assertEquals(View.VISIBLE, progressWindow().getVisibility());
    }

    @Test
    public void progressBarHidesWhileCommandQueueSaysTheStatusBarIsHidden() {
        enableProgress("progress_hide_fullscreen");
        PhoneStatusBarView bar = showInWindow(new PhoneStatusBarView(app, null), null);
        ProgressView window = progressWindow();
        assertEquals(View.VISIBLE, window.getVisibility());
        CommandQueue commandQueue = new CommandQueue();
        // setWindowState carries a display id, and the test passes the id of the status bar's own
        // display.
        int display = bar.getDisplay().getDisplayId();

        // Window 1 is the status bar, state 2 hidden, 0 showing; the navigation bar (2) is no matter.
        call(commandQueue, "setWindowState", display, 1, 2);
        idle(100);
        assertEquals(View.INVISIBLE, window.getVisibility());
        call(commandQueue, "setWindowState", display, 2, 0);
        idle(100);
        assertEquals(View.INVISIBLE, window.getVisibility());
        call(commandQueue, "setWindowState", display, 1, 0);
        idle(100);
        assertEquals(View.VISIBLE, window.getVisibility());
    }

    @Test
    public void progressWindowIsAddedAgainAfterAScreenshot() {
        enableProgress();
        // This system refuses the secure overlay type, so the bar's window is an application overlay.
        showInWindow(new PhoneStatusBarView(refusing(params -> params.type == 2015), null), null);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) progressWindow().getLayoutParams()).type);
        // Cleared so that only the calls made after the screenshot are checked.
        windowCalls.clear();

        call(new ScreenshotController(), "handleScreenshot", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Nothing happens in the first 2,400 ms after the screenshot; by 2,600 ms the window has
        // been removed and added again.
        idle(2_400);
        assertTrue(windowCalls.isEmpty());
        idle(200);
        // Removal comes first and is immediate, and then the window is added again.
        assertEquals(List.of("removeViewImmediate", "addView"), windowCalls);
        assertEquals(View.VISIBLE, progressWindow().getVisibility());
    }
}
