package app.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.hardware.display.BrightnessInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.internal.policy.SystemBarUtils;
import com.android.systemui.SystemUIApplication;
import com.android.systemui.statusbar.StatusBarIconView;
import com.android.systemui.statusbar.notification.icon.ui.viewmodel.NotificationIconContainerStatusBarViewModel;
import com.android.systemui.statusbar.phone.IndicatorGardenAlgorithmNoCutout;
import com.android.systemui.statusbar.phone.IndicatorGardenInputProperties;
import com.android.systemui.statusbar.phone.NotificationIconContainer;
import com.android.systemui.statusbar.phone.PhoneStatusBarView;
import com.android.systemui.statusbar.window.StatusBarWindowControllerImpl;

import clock.ClockTextUpdater;

import cv.nguoiquanli.notiksb.Hooks;
import cv.nguoiquanli.notiksb.RulesProvider;

import io.github.libxposed.api.XposedHost;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The status bar hooks as System UI meets them: the module is started through the host stand-in,
 * System UI's application attaches, and System UI then calls the hooked members. Settings are the
 * app's "statusbar" preferences, served to System UI by RulesProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class StatusBarHooksTest {
    private Application app;
    private SharedPreferences settings;
    private PhoneStatusBarView bar;

    @Before
    public void setUp() throws Exception {
        XposedHost.reset();
        // Frames come as time passes, as on a device. (Under Robolectric's legacy graphics a
        // Typeface has no weight, so the clock's pre-draw check for weight 400 rewrites the clock on
        // every frame; with frames that take no time the main looper would never go idle.)
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(Robolectric.setupContentProvider(RulesProvider.class, "cv.nguoiquanli.notiksb.rules"))
                .setCallingPackage("com.android.systemui");
        settings = app.createDeviceProtectedStorageContext().getSharedPreferences("statusbar", Context.MODE_PRIVATE);
        XposedHost.packageReady(new Hooks(), "com.android.systemui", getClass().getClassLoader());
        call(Application.class.getDeclaredMethod("attach", Context.class), new SystemUIApplication(), app.getBaseContext());
    }

    @After
    public void tearDown() {
        XposedHost.reset();
    }

    private static Object call(Executable member, Object target, Object... args) {
        return XposedHost.invoke(member, target, args);
    }

    private int px(int dp) {
        return (int) (dp * app.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Stores settings as the settings screen does (booleans as booleans, numbers and choices as text) and tells observers. */
    private void set(Object... pairs) {
        SharedPreferences.Editor editor = settings.edit();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Boolean) editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
            else editor.putString((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        editor.commit();
        app.getContentResolver().notifyChange(RuleSync.statusBarUri, null);
        frames();
    }

    /** System UI draws the bar for 300 ms (a frame each 30 ms), running what was posted meanwhile. */
    private void frames() {
        for (int i = 0; i < 10; i++) {
            if (bar != null) bar.invalidate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    private PhoneStatusBarView showBar() throws Exception {
        return showBar(null);
    }

    /**
     * A status bar with two notification icons and the wifi and alarm indicators, shown as System UI
     * shows it: in a window whose layout parameters its window controller gives (as the window's
     * root, or inside holder when one is given), then attached.
     */
    private PhoneStatusBarView showBar(ViewGroup holder) throws Exception {
        bar = new PhoneStatusBarView(app, null);
        ViewGroup notifications = bar.findViewById(id("notification_icon_area"));
        for (int i = 0; i < 2; i++) notifications.addView(new StatusBarIconView(app, "notif", null), px(16), px(16));
        ViewGroup indicators = bar.findViewById(id("statusIcons"));
        indicators.addView(new StatusBarIconView(app, "wifi", null), px(16), px(16));
        indicators.addView(new StatusBarIconView(app, "alarm", null), px(16), px(16));
        if (holder != null) holder.addView(bar);
        app.getSystemService(WindowManager.class).addView(holder != null ? holder : bar, windowParams());
        frames();
        call(PhoneStatusBarView.class.getDeclaredMethod("onAttachedToWindow"), bar);
        frames();
        return bar;
    }

    /** The status bar window's layout parameters, from System UI's window controller on the default display. */
    private WindowManager.LayoutParams windowParams() throws Exception {
        Context display = app.createDisplayContext(app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY));
        return (WindowManager.LayoutParams) call(StatusBarWindowControllerImpl.class.getDeclaredMethod(
                "getBarLayoutParamsForRotation", int.class), new StatusBarWindowControllerImpl(display), 0);
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View view(String idName) {
        return bar.findViewById(id(idName));
    }

    /** Where a view's middle is drawn, relative to the middle of the bar (translations included). */
    private float offset(View view) {
        float y = view.getHeight() / 2f;
        for (View current = view; current != bar; current = (View) current.getParent()) {
            y += current.getTop() + current.getTranslationY();
        }
        return y - bar.getHeight() / 2f;
    }

    @Test
    public void statusBarIsAtLeastTheSetHeightWhileASideIsOn() throws Exception {
        Executable height = SystemBarUtils.class.getDeclaredMethod("getStatusBarHeight", Context.class);
        Context display = app.createDisplayContext(app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY));
        int platform = SystemBarUtils.getStatusBarHeight(display);
        set("height", 40);
        assertEquals(platform, call(height, null, display));
        assertEquals(platform, windowParams().height);

        set("right", true);
        assertEquals(px(40), call(height, null, display));
        assertEquals(px(40), windowParams().height);
    }

    @Test
    public void sidePaddingsComeFromTheSettings() throws Exception {
        set("left_padding", 10);
        IndicatorGardenAlgorithmNoCutout algorithm =
                new IndicatorGardenAlgorithmNoCutout(new IndicatorGardenInputProperties(2.75f, 4, 6));
        assertEquals(28, call(IndicatorGardenAlgorithmNoCutout.class.getDeclaredMethod("calculateLeftPadding"), algorithm));
        // Unset: System UI's own padding.
        assertEquals(17, call(IndicatorGardenAlgorithmNoCutout.class.getDeclaredMethod("calculateRightPadding"), algorithm));
    }

    @Test
    public void notificationIconLimitFollowsTheSetting() throws Exception {
        set("left", true, "notif_count", 3);
        showBar();
        NotificationIconContainerStatusBarViewModel model = (NotificationIconContainerStatusBarViewModel)
                call(NotificationIconContainerStatusBarViewModel.class.getDeclaredConstructor(int.class), null, 5);
        assertEquals(3, model.getMaxIcons());
        Executable maxIcons = NotificationIconContainerStatusBarViewModel.class.getDeclaredMethod("getMaxIcons");
        NotificationIconContainer container = (NotificationIconContainer) view("notification_icon_area");
        Executable forceOverflow = NotificationIconContainer.class.getDeclaredMethod("shouldForceOverflow", int.class, int.class, int.class);
        assertEquals(true, call(forceOverflow, container, 3, 5, 8));
        assertEquals(false, call(forceOverflow, container, 2, 5, 8));
        assertEquals(3, call(NotificationIconContainer.class.getDeclaredMethod("getMaxVisibleIcons", int.class), container, 8));
        // The row's width no longer hides icons.
        assertEquals(false, call(NotificationIconContainer.class.getDeclaredMethod("isOverflowing", float.class, float.class, float.class), container, 500f, 40f, 100f));

        set("notif_count", 0);
        assertEquals(Integer.MAX_VALUE, call(maxIcons, model));
        assertEquals(false, call(forceOverflow, container, 7, 5, 8));
    }

    @Test
    public void bothSidesLayOutInTwoRows() throws Exception {
        set("left", true, "right", true, "row_gap", 8, "bottom_inset", 2, "left_reverse", true,
                "right_wifi", true, "right_indicator_size", 150);
        showBar();
        int row = px(8 / 2 + 8);
        int inset = px(2);
        // Left, reversed: the clock in the lower row, the notification icons in the upper one.
        assertEquals(row - inset, offset(view("clock")), 0.5f);
        assertEquals(-row - inset, offset(view("notification_icon_area")), 0.5f);
        // Right: wifi joins the battery in the lower row, the alarm stays in the upper one, both at 150 %.
        View wifi = ((ViewGroup) view("statusIcons")).getChildAt(0);
        View alarm = ((ViewGroup) view("statusIcons")).getChildAt(1);
        assertEquals(row - inset, offset(view("battery_meter")), 0.5f);
        assertEquals(row - inset, offset(wifi), 0.5f);
        assertEquals(-row - inset, offset(alarm), 0.5f);
        assertEquals(1.5f, wifi.getScaleX(), 0.001f);
        assertEquals(1.5f, alarm.getScaleY(), 0.001f);

        // Changed while System UI runs: wifi moves to the upper row on the next frame.
        set("right_wifi", false);
        assertEquals(-row - inset, offset(wifi), 0.5f);
    }

    /** When System UI takes the bar out of a window that stays, the right layout's frame listeners leave with it. */
    @Test
    public void rightLayoutStopsWhenTheBarLeavesItsWindow() throws Exception {
        set("right", true);
        FrameLayout holder = new FrameLayout(app);
        showBar(holder);
        assertEquals(2, rightLayoutFrameListeners(holder));
        holder.removeView(bar);
        frames();
        assertEquals(0, rightLayoutFrameListeners(holder));
    }

    /** How many of the right layout's pre-draw listeners the window's observer holds. */
    private static int rightLayoutFrameListeners(View attached) throws Exception {
        Field field = ViewTreeObserver.class.getDeclaredField("mOnPreDrawListeners");
        field.setAccessible(true);
        Object listeners = field.get(attached.getViewTreeObserver());
        Field data = listeners.getClass().getDeclaredField("mData");
        data.setAccessible(true);
        int count = 0;
        for (Object listener : (List<?>) data.get(listeners)) {
            if (listener instanceof PreDrawViewPairListener || listener instanceof PreDrawTripleListener) count++;
        }
        return count;
    }

    @Test
    public void batteryIsDrawnAtTheSetSize() throws Exception {
        set("right", true, "battery_width", 36, "battery_height", 18);
        showBar();
        View battery = view("battery_meter");
        assertEquals(0f, battery.getAlpha(), 0f);
        List<RectF> layers = drawnBatteryLayers();
        assertEquals(1, layers.size());
        assertEquals(px(36), layers.get(0).width(), 0.5f);
        assertEquals(px(18), layers.get(0).height(), 0.5f);

        set("battery_width", 24, "battery_height", 14);
        assertEquals(1f, battery.getAlpha(), 0f);
        assertTrue(drawnBatteryLayers().isEmpty());
    }

    /** The bar drawn once; the tinted layers it composites (the resized battery is one). */
    private List<RectF> drawnBatteryLayers() {
        List<RectF> layers = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public int saveLayer(float left, float top, float right, float bottom, Paint paint) {
                if (paint != null && paint.getColorFilter() instanceof PorterDuffColorFilter) {
                    layers.add(new RectF(left, top, right, bottom));
                }
                return super.saveLayer(left, top, right, bottom, paint);
            }
        };
        bar.draw(canvas);
        return layers;
    }

    @Test
    public void clockShowsTheSetTimeAndDate() throws Exception {
        set("left", true, "clock_mode", "custom", "clock_custom", "[T] HH:mm", "date_position", "right",
                "date_style", "custom", "date_custom", "dd/MM");
        showBar();
        TextView clock = (TextView) view("clock");
        assertClock(clock, "'T 'HH:mm'\u200B'dd/MM");

        set("clock_custom", "mm");
        assertClock(clock, "mm'\u200B'dd/MM");
        // System UI's own tick is replaced at once.
        clock.setText("9:41");
        assertClock(clock, "mm'\u200B'dd/MM");
    }

    /** While the clock's text shows seconds it ticks each second, from the moment that is set; else each minute. */
    @Test
    public void clockTicksEachSecondWhileItShowsSeconds() throws Exception {
        set("left", true);
        showBar();
        set("clock_seconds", true);
        assertTrue(nextClockRun() <= 1000);
        // A bracketed s is literal text: minutes again (the next minute is this close only at its end).
        set("clock_mode", "custom", "clock_custom", "[s] HH:mm");
        assertTrue(nextClockRun() > 1000 || System.currentTimeMillis() % 60_000 > 58_000);
        set("clock_custom", "HH:mm:ss");
        assertTrue(nextClockRun() <= 1000);
    }

    /** Milliseconds until the clock's updater runs next on the main looper. */
    private static long nextClockRun() throws Exception {
        Field messages = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        messages.setAccessible(true);
        next.setAccessible(true);
        for (Message m = (Message) messages.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            if (m.getCallback() instanceof ClockTextUpdater) return m.getWhen() - SystemClock.uptimeMillis();
        }
        throw new AssertionError("no clock update pending");
    }

    private static void assertClock(TextView clock, String pattern) {
        String text = clock.getText().toString();
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Either side of a minute turning over while the test runs.
        String now = format.format(new Date());
        String before = format.format(new Date(System.currentTimeMillis() - 60_000));
        assertTrue(text, text.equals(now) || text.equals(before));
    }

    @Test
    public void swipingAlongTheBarSetsBrightness() throws Exception {
        set("brightness", true);
        showBar();
        List<String> calls = new ArrayList<>();
        try (AutoCloseable display = fakeService(DisplayManagerGlobal.getInstance(), "mDm",
                (method, args) -> {
                    if (method.getName().equals("getBrightnessInfo")) return new BrightnessInfo(0.5f, 0f, 1f, 0, 1f, 0);
                    calls.add(method.getName() + " " + args[0] + " " + Math.round((Float) args[1] * 1000));
                    return null;
                }, "getBrightnessInfo", "setTemporaryBrightness", "setBrightness")) {
            Executable touch = PhoneStatusBarView.class.getDeclaredMethod("onTouchEvent", MotionEvent.class);
            int middle = app.getResources().getDisplayMetrics().widthPixels / 2;
            long down = SystemClock.uptimeMillis();
            call(touch, bar, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, px(10), px(10), 0));
            call(touch, bar, MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, middle, px(10), 0));
            call(touch, bar, MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, middle, px(10), 0));
            // Half way across the screen is 0.5^2.2 of the range.
            assertEquals(List.of("setTemporaryBrightness 0 218", "setBrightness 0 218"), calls);
        }
    }

    @Test
    public void doubleTapOnTheBarSleeps() throws Exception {
        set("gesture_double_tap", true);
        showBar();
        List<Long> sleeps = new ArrayList<>();
        try (AutoCloseable power = fakeService(bar.getContext().getSystemService(PowerManager.class), "mService",
                (method, args) -> sleeps.add((Long) args[0]), "goToSleep")) {
            Executable touch = PhoneStatusBarView.class.getDeclaredMethod("onTouchEvent", MotionEvent.class);
            tap(touch);
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            tap(touch);
            assertTrue(sleeps.isEmpty());
            ShadowSystemClock.advanceBy(Duration.ofMillis(150));
            tap(touch);
            assertEquals(List.of(SystemClock.uptimeMillis()), sleeps);
        }
    }

    private void tap(Executable touch) {
        long now = SystemClock.uptimeMillis();
        call(touch, bar, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px(50), px(10), 0));
        call(touch, bar, MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, px(50), px(10), 0));
    }

    /**
     * Puts a recording system service behind a framework object for the named calls (Robolectric's
     * own service ignores them); other calls still reach Robolectric's. Closing puts it back.
     */
    private static AutoCloseable fakeService(Object owner, String field, BiFunction<Method, Object[], Object> answer,
            String... names) throws Exception {
        Field service = owner.getClass().getDeclaredField(field);
        service.setAccessible(true);
        Object platform = service.get(owner);
        service.set(owner, Proxy.newProxyInstance(StatusBarHooksTest.class.getClassLoader(), new Class<?>[] {service.getType()},
                (proxy, method, args) -> List.of(names).contains(method.getName())
                        ? answer.apply(method, args) : method.invoke(platform, args)));
        return () -> service.set(owner, platform);
    }
}
