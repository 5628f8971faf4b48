/*
 * Tests ProgressView under Robolectric with native graphics, so pixels drawn into a bitmap can be
 * read back and checked. setUp turns progress on in the device-protected "statusbar" preferences
 * and lays out a 200x40 view. Each test writes a progress into "notik_progress_runtime" the way
 * the listener publishes it, calls refresh, draws, and asserts colours at chosen pixels.
 * ShadowSystemClock.advanceBy moves elapsedRealtime without running tasks, so it tests what draw
 * computes from elapsed time. idleFor on the main looper also runs anything the view has posted.
 */
package app.progress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressViewTest {
    private static final int RED = 0xFFD32F2F;
    private Context context;
    private ProgressView view;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the view built next already sees these settings. The
        // notification colour mode is what lets the published RED show in the drawn pixels.
        prefs("statusbar").edit().putBoolean("progress_enabled", true).putString("progress_color_mode", "notification").commit();
        view = new ProgressView(context, false, false);
        // The layout gives the view the same 200x40 size as the bitmap that draw paints into.
        view.layout(0, 0, 200, 40);
    }

    private SharedPreferences prefs(String name) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Stores a progress as the listener publishes it, updated now. */
    private void publish(String kind, long position, long max, long expires, float speed) {
        // Clearing first removes keys left by an earlier publish in the same test. Stamping
        // updated with the current time makes any time the clock advances later count from this
        // publish.
        prefs("notik_progress_runtime").edit().clear().putString("kind", kind).putLong("position", position)
                .putLong("max", max).putLong("updated", SystemClock.elapsedRealtime()).putLong("expires", expires)
                .putFloat("speed", speed).putInt("color", RED).commit();
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Half a download fills the left half of a linear bar, or the right half of the ring when set circular. */
    @Test
    public void drawsLinearOrCircularAsSet() {
        publish("download", 50, 100, Long.MAX_VALUE, 0f);
        view.refresh();
        Bitmap linear = draw();
        // Row 1 lies inside the linear bar. Half of 200 px fills x 0 to 100, so x 50 is red and x
        // 150 is fully transparent.
        assertEquals(RED, linear.getPixel(50, 1));
        assertEquals(0, linear.getPixel(150, 1));

        prefs("statusbar").edit().putString("progress_style", "circular").commit();
        view.refresh();
        // A 24 px ring centred at (100, 17.6), drawn clockwise from 12 o'clock.
        Bitmap circle = draw();
        // After the switch to circular, the linear bar is gone from the top-left. At 50 %, the
        // clockwise arc from 12 o'clock reaches 6 o'clock, so it covers only the right side: x 110
        // (right of centre 100) is red and x 89 is empty.
        assertEquals(0, circle.getPixel(50, 1));
        assertEquals(RED, circle.getPixel(110, 17));
        assertEquals(0, circle.getPixel(89, 17));
    }

    /** Media plays forward from its last update and a timer counts down, both by their speed. */
    @Test
    public void mediaAndTimerMoveOnWithTime() {
        publish("media", 30_000, 60_000, SystemClock.elapsedRealtime() + 30_000, 1f);
        view.refresh();
        // Media at 30 of 60 s fills 100 px, so x 140 is empty. After 15 s at speed 1, it is at 45
        // of 60 s, which fills 150 px: x 140 is red and x 160 is not.
        assertEquals(0, draw().getPixel(140, 1));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        Bitmap media = draw();
        assertEquals(RED, media.getPixel(140, 1));
        assertEquals(0, media.getPixel(160, 1));

        // The timer starts full at 60 of 60 s. At speed -1, 15 s later it has 45 s left, which
        // again fills 150 px.
        publish("timer", 60_000, 60_000, SystemClock.elapsedRealtime() + 61_000, -1f);
        view.refresh();
        assertEquals(RED, draw().getPixel(160, 1));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        Bitmap timer = draw();
        assertEquals(RED, timer.getPixel(140, 1));
        assertEquals(0, timer.getPixel(160, 1));
    }

    /** The bar's own once-a-second check hides it when the progress expires or is cleared. */
    @Test
    public void hidesWhenExpiredOrCleared() {
        publish("media", 1_000, 60_000, SystemClock.elapsedRealtime() + 30_000, 1f);
        view.refresh();
        assertEquals(View.VISIBLE, view.getVisibility());
        // Idling 31 s runs past the 30 s expiry, and the view's posted checks run during that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.INVISIBLE, view.getVisibility());

        // This download never expires, so only the cleared preferences below can hide it. The 2 s
        // idle allows for at least one check.
        publish("download", 1, 2, Long.MAX_VALUE, 0f);
        view.refresh();
        assertEquals(View.VISIBLE, view.getVisibility());
        prefs("notik_progress_runtime").edit().clear().commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, view.getVisibility());
    }
}
