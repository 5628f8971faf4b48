/*
 * Checks the two progress bar overlays through Robolectric's window manager shadow.
 * ActiveListener's overlay helper adds a TYPE_APPLICATION_OVERLAY bar, and ProgressAccessService
 * adds a TYPE_ACCESSIBILITY_OVERLAY bar. Both react to RuleSync URI change notifications and to
 * the device-protected statusbar preferences, where setUp turns progress on. Timed checks run only
 * when a test idles the main looper for some seconds. The xhdpi qualifier gives a density of 2, so
 * a height setting of 48 is expected as 96 pixels.
 */
package cv.nguoiquanli.notiksb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import app.progress.ProgressView;
import app.progress.RuleSync;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ProgressOverlayServicesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // System UI counts as started for 15 s after its last heartbeat; the clock starts past that.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // Progress is on in every test, since both bars depend on it.
        settings().edit().putBoolean("progress_enabled", true).commit();
    }

    private SharedPreferences settings() {
        return context.createDeviceProtectedStorageContext().getSharedPreferences("statusbar", Context.MODE_PRIVATE);
    }

    private static List<View> windows(WindowManager windowManager) {
        // The views the shadow window manager currently holds; a bar that was added and not
        // removed shows up here.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static void idle(int seconds) {
        // Runs main-looper tasks due within the given seconds while advancing the clock; 0 runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The listener's app-overlay bar is shown while progress is on, System UI has not started and
     * overlay permission is granted; the heartbeat brings it back or takes it away.
     */
    @Test
    public void appOverlayFollowsSystemUiAndPermission() {
        // Overlay permission is granted before connecting, because the app overlay is shown only
        // with it.
        ShadowSettings.setCanDrawOverlays(true);
        ActiveListener listener = Robolectric.buildService(ActiveListener.class).create().get();
        listener.onListenerConnected();
        ProgressView bar = listener.overlayHelper.overlayView;
        assertNotNull(bar);
        WindowManager windowManager = listener.overlayHelper.windowManager;
        assertEquals(List.of(bar), windows(windowManager));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) bar.getLayoutParams()).type);
        // 70 pixels at xhdpi, where density is 2.
        assertEquals(70, bar.height);
        idle(1);
        // With no progress notification, the bar stays added but turns invisible within a second.
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // A download at 30 of 100 makes the bar visible and fully opaque.
        postDownload(listener);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1f, bar.getAlpha(), 0f);

        // System UI starts and carries the bar itself: the app overlay goes away.
        ContentValues heartbeat = new ContentValues();
        heartbeat.put("heartbeat", 1);
        // The provider accepts the start report only from the System UI package, so the calling
        // package is set first.
        shadowOf(Robolectric.setupContentProvider(RulesProvider.class, "cv.nguoiquanli.notiksb.rules"))
                .setCallingPackage("com.android.systemui");
        context.getContentResolver().insert(RuleSync.systemUiStartedUri, heartbeat);
        // idle(0) runs the change callback that is already queued.
        idle(0);
        assertNull(listener.overlayHelper.overlayView);
        assertEquals(List.of(), windows(windowManager));

        // Its heartbeats stop; the overlay's own heartbeat notices and shows the bar again.
        idle(20);
        assertNotNull(listener.overlayHelper.overlayView);
        ShadowSettings.setCanDrawOverlays(false);
        // With permission revoked, the next check within five seconds removes the bar.
        idle(5);
        assertNull(listener.overlayHelper.overlayView);
        assertEquals(List.of(), windows(windowManager));
    }

    private void postDownload(ActiveListener listener) {
        Notification download = new Notification.Builder(context, "progress").setProgress(100, 30, false).build();
        StatusBarNotification sbn = new StatusBarNotification("com.example.files", "com.example.files", 1, null,
                Process.myUid(), 0, download, Process.myUserHandle(), null, 1000);
        // The notification is added to the shadow's active list before the post callback, so a
        // later read of active notifications also finds it.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        idle(1);
    }

    /** With progress showing, a disconnect and a destroy each take the app-overlay bar away for good. */
    @Test
    public void appOverlayGoesWithTheListener() {
        ShadowSettings.setCanDrawOverlays(true);
        ActiveListener listener = Robolectric.buildService(ActiveListener.class).create().get();
        listener.onListenerConnected();
        WindowManager windowManager = listener.overlayHelper.windowManager;
        postDownload(listener);
        assertEquals(View.VISIBLE, windows(windowManager).get(0).getVisibility());
        // Disconnecting removes the bar from the window manager.
        listener.onListenerDisconnected();
        idle(1);
        assertEquals(List.of(), windows(windowManager));

        // Reconnecting restores a visible bar, since the download is still in the shadow's active
        // list.
        listener.onListenerConnected();
        idle(1);
        assertEquals(View.VISIBLE, windows(windowManager).get(0).getVisibility());
        listener.onDestroy();
        idle(1);
        assertEquals(List.of(), windows(windowManager));
    }

    /**
     * The accessibility service adds its bar, shows progress in it while the app overlay cannot, and
     * reads the height again on events and on setting changes.
     */
    @Test
    public void accessibilityOverlayRereadsHeight() {
        // Overlay permission is not granted here, so the accessibility bar is the one that shows
        // progress.
        ProgressAccessService service = Robolectric.buildService(ProgressAccessService.class).create().get();
        service.onServiceConnected();
        ProgressView bar = service.overlay;
        assertEquals(List.of(bar), windows(service.windowManager));
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, ((WindowManager.LayoutParams) bar.getLayoutParams()).type);
        assertEquals(70, bar.height);

        // Progress is written to the runtime preferences with an expiry of Long.MAX_VALUE, and the
        // progress URI is notified so the service reads it again.
        context.createDeviceProtectedStorageContext().getSharedPreferences("notik_progress_runtime", Context.MODE_PRIVATE).edit()
                .putString("kind", "download").putLong("position", 30).putLong("max", 100).putLong("expires", Long.MAX_VALUE).commit();
        context.getContentResolver().notifyChange(RuleSync.progressUri, null);
        idle(1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Once the app overlay may draw, this bar hides within two seconds.
        ShadowSettings.setCanDrawOverlays(true);
        idle(2);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // A height of 48 at density 2 gives 96 once the statusbar URI is notified.
        settings().edit().putString("height", "48").commit();
        context.getContentResolver().notifyChange(RuleSync.statusBarUri, null);
        idle(0);
        assertEquals(96, bar.height);

        settings().edit().putString("height", "30").commit();
        // A height of 30 gives 60, read on the accessibility event itself with no notify and no
        // idle.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertEquals(60, bar.height);
    }
}
