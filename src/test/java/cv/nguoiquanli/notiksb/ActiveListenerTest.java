/*
 * Exercises ActiveListener under Robolectric by posting notifications through the post helper and
 * reading back what the listener wrote to the "notik_progress_runtime" preferences, the
 * "statusbar" settings and RuleSync's snapshot store. setUp enables progress in device-protected
 * "statusbar" before the service is built and connected, so every test starts with the feature on.
 * SessionService hands each MediaController built by the listener the playback state and metadata
 * that a test registered for its session token in a static map. Ordering among candidates is
 * steered through postTime and through advancing the shadow system clock.
 */
package cv.nguoiquanli.notiksb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import app.progress.NotificationRule;
import app.progress.NotificationSnapshot;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActiveListenerTest {
    private Context context;
    private ActiveListener listener;

    /**
     * The system's media session service for this test: a controller built from a token sees the
     * state and metadata its session last set.
     */
    @Implements(MediaController.class)
    public static class SessionService extends ShadowMediaController {
        /**
         * Each value holds the PlaybackState at index 0 and the MediaMetadata at index 1, matching
         * the casts in the constructor below.
         */
        static final Map<MediaSession.Token, Object[]> sessions = new HashMap<>();

        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            // The base constructor runs first so the shadow is set up; a token with no entry
            // leaves the controller without state or metadata.
            super.__constructor__(context, token);
            Object[] session = sessions.get(token);
            if (session != null) {
                setPlaybackState((PlaybackState) session[0]);
                setMetadata((MediaMetadata) session[1]);
            }
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Committed synchronously before the service is created, so the listener finds progress
        // enabled from its first post on.
        settings().edit().putBoolean("progress_enabled", true).commit();
        listener = Robolectric.buildService(ActiveListener.class).create().get();
        // Called by hand so the listener goes through its connect path before any test posts to
        // it.
        listener.onListenerConnected();
    }

    private SharedPreferences settings() {
        // Device-protected storage, the area where these tests expect the listener's settings and
        // results.
        return context.createDeviceProtectedStorageContext().getSharedPreferences("statusbar", Context.MODE_PRIVATE);
    }

    private SharedPreferences runtime() {
        return context.createDeviceProtectedStorageContext().getSharedPreferences("notik_progress_runtime", Context.MODE_PRIVATE);
    }

    /** Posts as the system does: the notification joins the active list, then the listener hears of it. */
    private StatusBarNotification post(String pkg, int id, Notification notification, long postTime) {
        // opPkg equals pkg, tag and override group key are null, and uid and user are this
        // process's, so the caller controls only package, id and postTime.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, postTime);
        // Added to the active list before the callback, so a listener that rescans active
        // notifications while handling the post already sees this one.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    private Notification.Builder builder(String title) {
        return new Notification.Builder(context, "progress").setSmallIcon(R.drawable.notik_progress_download).setContentTitle(title);
    }

    private Notification download(String title, int position, int max) {
        // setProgress takes max first, so download("x", 40, 100) means 40 of 100.
        return builder(title).setProgress(max, position, false).build();
    }

    /** A determinate download is picked, published for System UI, announced on the progress URI and its app remembered. */
    @Test
    public void postedDownloadIsPublished() {
        // One-element array, so the anonymous observer can count into a captured final variable.
        int[] changes = {0};
        // notifyForDescendants is false: only changes announced on progressUri itself are counted.
        context.getContentResolver().registerContentObserver(RuleSync.progressUri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        post("com.example.files", 1, download("report.pdf", 40, 100), 1000);

        SharedPreferences runtime = runtime();
        assertEquals("com.example.files", runtime.getString("package", null));
        assertEquals("download", runtime.getString("kind", null));
        assertEquals(40, runtime.getLong("position", -1));
        assertEquals(100, runtime.getLong("max", -1));
        // A download is published with no expiry.
        assertEquals(Long.MAX_VALUE, runtime.getLong("expires", -1));
        // Exactly one announcement for one post.
        assertEquals(1, changes[0]);
        assertEquals(Set.of("com.example.files"), settings().getStringSet("progress_known_apps", null));
    }

    /** A fresh entry beats a stale one, then the higher priority wins, then the later post; seeing one again is no error. */
    @Test
    public void freshBeatsStaleThenPriorityThenOrder() {
        post("com.example.files", 1, download("old.zip", 10, 100), 1000);
        // Six seconds without an update make the download stale; refreshProgress re-evaluates
        // without a new post and keeps it, as it is still the only candidate.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        listener.refreshProgress();
        assertEquals("com.example.files", runtime().getString("package", null));

        // A running Google Clock timer, 1:05 left of 5:00, is fresh and so beats the stale download.
        post("com.google.android.deskclock", 2, builder("Timer").setSortKey("RUNNING|⏳1:05|Σ5:00").build(), 500);
        // 1:05 becomes 65 000 ms and 5:00 becomes 300 000 ms; the timer wins although its postTime
        // of 500 is earlier than the download's 1000.
        assertEquals("timer", runtime().getString("kind", null));
        assertEquals(65_000, runtime().getLong("position", -1));
        assertEquals(300_000, runtime().getLong("max", -1));

        post("com.example.sync", 3, download("b", 5, 10), 3000);
        assertEquals("com.example.sync", runtime().getString("package", null));
        // Posted last but with postTime 2000, earlier than sync's 3000, so it loses: order follows
        // postTime, not arrival.
        post("com.example.backup", 4, download("c", 5, 10), 2000);
        assertEquals("com.example.sync", runtime().getString("package", null));
    }

    /**
     * The colour comes from the notification, else the app icon, and for media from the artwork
     * (icon and artwork colours lie on Palette's grid of 5 bits a channel, so they come back whole).
     */
    @Test
    @Config(shadows = SessionService.class)
    public void colourComesFromNotificationIconOrArtwork() {
        // A global mode of "notification" plus a per-app override to "app_icon" for
        // com.example.icon only.
        settings().edit().putString("progress_color_mode", "notification")
                .putString("progress_color_com.example.icon", "app_icon").commit();
        post("com.example.tinted", 1, builder("a").setProgress(10, 1, false).setColor(0x3366CC).build(), 1000);
        // 0x3366CC has a zero alpha byte, yet the published colour is fully opaque.
        assertEquals(0xFF3366CC, runtime().getInt("color", 0));

        shadowOf(context.getPackageManager()).addPackage("com.example.icon");
        // A one-colour drawable as the app icon; its colour is asserted under "icon_color", not
        // "color".
        shadowOf(context.getPackageManager()).setApplicationIcon("com.example.icon", new ColorDrawable(0xFF287830));
        post("com.example.icon", 2, download("b", 1, 10), 2000);
        assertEquals(0xFF287830, runtime().getInt("icon_color", 0));

        // Clears the earlier posts so the media notification is the only candidate.
        listener.cancelAllNotifications();
        Bitmap art = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        art.eraseColor(0xFFC02828);
        MediaSession session = new MediaSession(context, "player");
        // Registered before posting, because the shadow constructor reads the map when the
        // listener builds its controller.
        SessionService.sessions.put(session.getSessionToken(), new Object[]{
                new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 30_000, 1f, SystemClock.elapsedRealtime()).build(),
                new MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000)
                        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art).build()});
        post("com.example.music", 3, builder("Song").setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())).build(), 3000);
        assertEquals("media", runtime().getString("kind", null));
        assertEquals(30_000, runtime().getLong("position", -1));
        assertEquals(0xFFC02828, runtime().getInt("color", 0));
    }

    /** An app switched off is skipped; with the feature off the next refresh publishes nothing. */
    @Test
    public void switchedOffAppAndFeatureOffPublishNothing() {
        // The per-app switch key is "progress_app_" followed by the package.
        settings().edit().putBoolean("progress_app_com.example.muted", false).commit();
        post("com.example.muted", 1, download("hidden", 1, 2), 1000);
        // Nothing is published at all: the "kind" key is absent.
        assertFalse(runtime().contains("kind"));
        post("com.example.files", 2, download("shown", 1, 2), 500);
        assertEquals("com.example.files", runtime().getString("package", null));
        // The skipped app is not added to the known apps.
        assertEquals(Set.of("com.example.files"), settings().getStringSet("progress_known_apps", null));

        settings().edit().putBoolean("progress_enabled", false).commit();
        ActiveListener.requestRefresh();
        // requestRefresh works through the main looper, so it must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(runtime().contains("kind"));
    }

    /** A notification matching a pinned or an expanded rule leaves its snapshot; another one of the same app does not. */
    @Test
    public void matchingNotificationsSaveSnapshots() {
        int user = Process.myUserHandle().getIdentifier();
        // Both rules share user, package-independent 7 and channel "progress"; their fourth
        // arguments, 5 and 6, line up with the ids posted below.
        NotificationRule pinned = new NotificationRule(user, "com.example.mail", 7, 5, null, "progress");
        NotificationRule expanded = new NotificationRule(user, "com.example.chat", 7, 6, null, "progress");
        // false stores the pinned set and true the expanded set; each call passes a mutable set.
        RuleSync.saveRules(context, new HashSet<>(Set.of(pinned)), false);
        RuleSync.saveRules(context, new HashSet<>(Set.of(expanded)), true);

        post("com.example.mail", 5, builder("Ana").setContentText("See you at six").build(), 1234);
        post("com.example.chat", 6, builder("Group").build(), 99);
        // Same package as the pinned rule but id 8; the assertions below show it does not replace
        // the "Ana" snapshot.
        post("com.example.mail", 8, builder("Bob").build(), 55);

        NotificationSnapshot snapshot = NotificationSnapshot.loadSnapshot(context, pinned);
        assertNotNull(snapshot);
        assertEquals("Ana", snapshot.title);
        assertEquals("See you at six", snapshot.body);
        assertEquals(1234, snapshot.postTime);
        assertNotNull(snapshot.iconData);
        assertEquals("Group", NotificationSnapshot.loadSnapshot(context, expanded).title);
    }
}
