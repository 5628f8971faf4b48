/*
 * Runs the app's progress path with no System UI module: it stores the progress settings in
 * device-protected preferences, grants overlay permission, connects ActiveListener and posts one
 * download at 62 of 100. After the main looper runs 2 s, it prints the rows published at
 * RuleSync.progressUri and the state of the overlay's ProgressView. It then draws that same view
 * twice into one bitmap, changing the stored style between the draws, and saves the bitmap as a
 * PNG. The settings are written before the listener is created.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import app.progress.ProgressView;
import app.progress.RuleSync;

import cv.nguoiquanli.notiksb.ActiveListener;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Progress from notifications: connects the notification listener as Android does, posts a
 * download notification, prints the progress published for System UI and the app's overlay
 * window, and writes target/progress.png (the bar, linear then circular, over a dark strip).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As set in the app: progress bar on, overlay permission granted, no System UI module running.
        app.createDeviceProtectedStorageContext().getSharedPreferences("statusbar", 0).edit()
                .putBoolean("progress_enabled", true).putString("progress_color_mode", "notification").commit();
        ShadowSettings.setCanDrawOverlays(true);
        // Moves Robolectric's clock 30 s past its start, which counts as boot, before the listener
        // is created.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));

        // The service goes through create as Android would; onListenerConnected is then called by
        // hand because nothing binds the listener in the test.
        ActiveListener listener = Robolectric.buildService(ActiveListener.class).create().get();
        listener.onListenerConnected();
        Notification download = new Notification.Builder(app, "downloads").setContentTitle("holiday-photos.zip")
                .setProgress(100, 62, false).setColor(0x1E88E5).build();
        StatusBarNotification sbn = new StatusBarNotification("com.example.files", "com.example.files", 1, null,
                Process.myUid(), 0, download, Process.myUserHandle(), null, System.currentTimeMillis());
        // Adding the download to the shadow's active list makes getActiveNotifications return it,
        // as on a device once it is posted; onNotificationPosted alone does not add it.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        // Runs main-looper work due within the next 2 s, so anything the listener queued or
        // delayed after the post has run before the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("Posted: com.example.files \"holiday-photos.zip\" 62/100");
        System.out.println("Published progress (" + RuleSync.progressUri + "):");
        // The query has no projection, selection or sort order. Each row prints as first column =
        // second column, and try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(RuleSync.progressUri, null, null, null, null)) {
            while (cursor.moveToNext()) System.out.println("  " + cursor.getString(0) + " = " + cursor.getString(1));
        }
        ProgressView bar = listener.overlayHelper.overlayView;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar.getLayoutParams();
        // A getVisibility() value of 0 is View.VISIBLE.
        System.out.println("Overlay window: \"" + params.getTitle() + "\" type " + params.type + ", bar height "
                + bar.height + " px, " + (bar.getVisibility() == 0 ? "visible" : "hidden") + ", alpha " + bar.getAlpha());

        int width = app.getResources().getDisplayMetrics().widthPixels;
        // The strip is twice the bar's height, one band for each style, and the dark fill is the
        // background both drawings sit on.
        Bitmap strip = Bitmap.createBitmap(width, bar.height * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        canvas.drawColor(Color.rgb(32, 33, 36));
        // The bar is laid out by hand at the strip's width, so draw has bounds to work with.
        bar.layout(0, 0, width, bar.height);
        bar.draw(canvas);
        // commit stores the style before refresh runs, and the second drawing is the circular one.
        app.createDeviceProtectedStorageContext().getSharedPreferences("statusbar", 0).edit()
                .putString("progress_style", "circular").commit();
        bar.refresh();
        // Shifts the canvas down one bar height, so the second drawing lands in the lower band.
        canvas.translate(0, bar.height);
        bar.draw(canvas);
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/progress.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            strip.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Bar (linear, then circular): " + png.getAbsolutePath());
    }
}
