/*
 * Derives a progress description from a posted notification and publishes it through shared
 * preferences for other components to read. buildProgress checks three sources in a fixed order:
 * an explicit progress bar, a clock-app timer encoded in the sort key, and then a playing media
 * session. The first source that qualifies wins. Accent colours come from the notification colour,
 * the large or app icon, or the album artwork; palette extraction is costly, so results are
 * memoised in static caches. publishProgress writes the result only when its signature changes,
 * and then notifies observers of RuleSync.progressUri.
 */
package app.progress;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.palette.graphics.Palette;

import cv.nguoiquanli.notiksb.ActiveListener;

import java.util.HashMap;


public abstract class NotificationProgress {
    /**
     * Maps a package name to the colour extracted from its application icon. A failed extraction
     * is stored as 0 too, so that package's icon is not rendered again on later calls. Access is
     * always wrapped in synchronized blocks because listener callbacks may run on different
     * threads.
     */
    public static final HashMap<String, Integer> iconColorCache = new HashMap<>();
    /**
     * Maps artwork keys built by artworkColor to extracted colours. Every get and put synchronizes
     * on the map itself.
     */
    public static final LruMap bitmapHashCache = new LruMap(32, 0.75f, true);
    public static final HashMap rememberedProgress = new HashMap<>();

    /**
     * Returns the dominant colour of a media item's artwork, or 0 when there is no usable bitmap
     * or any step throws. Album art is tried first, then general art, then the display icon.
     */
    public static int artworkColor(MediaMetadata metadata, String packageName, long duration) {
        try {
            Bitmap bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (bitmap == null) bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
            if (bitmap == null) bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
            if (bitmap == null || bitmap.isRecycled()) return 0;
            // The key combines package, media id and duration with a content hash, so the same
            // track with replaced artwork still gets a fresh colour.
            StringBuilder key = new StringBuilder()
                    .append(packageName).append('|')
                    .append(metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)).append('|')
                    .append(duration).append('|');
            // FNV-1a over the bitmap size and an 8x8 grid of sampled pixels
            long hash = 0xcbf29ce484222325L;
            hash ^= bitmap.getWidth();
            hash *= 1099511628211L;
            hash ^= bitmap.getHeight();
            hash *= 1099511628211L;
            for (int y = 0; y < 8; ++y) {
                for (int x = 0; x < 8; ++x) {
                    // The samples spread evenly from edge to edge. For a 100-pixel-wide bitmap,
                    // x=0..7 gives columns 0, 14, 28, 42, 56, 70, 84, 99. For a width of 1, every
                    // sample falls in column 0.
                    int sampleX = (int) ((long) x * (bitmap.getWidth() - 1) / 7);
                    int sampleY = (int) ((long) y * (bitmap.getHeight() - 1) / 7);
                    hash ^= bitmap.getPixel(sampleX, sampleY);
                    hash *= 1099511628211L;
                }
            }
            String bitmapKey = key.append(hash).toString();
            // The lock covers only the lookup. dominantColor runs outside it, so two threads may
            // compute the same key at once, and the second put simply overwrites the first with
            // the same value.
            synchronized (bitmapHashCache) {
                Integer cachedColor = (Integer) bitmapHashCache.get(bitmapKey);
                if (cachedColor != null) return cachedColor;
            }
            int color = dominantColor(bitmap);
            // A result of 0 means no swatch or a failure and is not cached, so a later call
            // retries the extraction.
            if (color != 0) {
                synchronized (bitmapHashCache) {
                    bitmapHashCache.put(bitmapKey, color);
                }
            }
            return color;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns null when the notification has no extras or no source qualifies. Otherwise it
     * returns a ProgressInfo whose kind is "download" (code 2), "timer" (code 1) or "media" (code
     * 0). updated and expires use the elapsedRealtime clock. Downloads never expire and never set
     * updated.
     */
    public static ProgressInfo buildProgress(
            ActiveListener listener, StatusBarNotification sbn, SharedPreferences prefs) {
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        if (extras == null) return null;
        long updated = android.os.SystemClock.elapsedRealtime();
        ProgressInfo result = new ProgressInfo();
        result.packageName = sbn.getPackageName();
        result.order = result.updateTime = sbn.getPostTime();
        result.startTime = notification.when;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        // A transparent (0) colour is kept as "no colour". Any other colour is forced fully
        // opaque, for example 0x3366CC becomes 0xFF3366CC.
        result.color = notification.color == Color.TRANSPARENT
                ? Color.TRANSPARENT : 0xff000000 | notification.color;
        String packageName = result.packageName;
        // A per-package setting overrides the global mode unless it is "default". Only the modes
        // "app_icon" and "notification" enable the flags below. Any other value, including the
        // global fallback "dynamic", leaves both false, so no icon colour is computed and the
        // artwork colour is skipped.
        String colorMode = prefs.getString("progress_color_" + packageName, "default");
        if ("default".equals(colorMode)) {
            colorMode = prefs.getString("progress_color_mode", "dynamic");
        }
        boolean appIconColor = "app_icon".equals(colorMode);
        boolean notificationColor = "notification".equals(colorMode);
        // In notification mode an icon colour is needed only when the notification itself supplies
        // none. App-icon mode always computes one.
        if (appIconColor || (notificationColor && result.color == Color.TRANSPARENT)) {
            if (notificationColor && notification.getLargeIcon() != null) {
                try {
                    result.iconColor = drawableColor(
                            notification.getLargeIcon().loadDrawable(listener));
                } catch (Throwable ignored) {
                }
            }
            // When the large icon yields nothing or throws, the code falls back to the cached or
            // freshly rendered application icon.
            if (result.iconColor == Color.TRANSPARENT) {
                Integer cachedColor = null;
                synchronized (iconColorCache) {
                    // containsKey separates "never computed" from a cached 0. A stored 0 is a
                    // non-null Integer, so failed packages are also served from the cache.
                    if (iconColorCache.containsKey(packageName)) {
                        cachedColor = iconColorCache.get(packageName);
                    }
                }
                if (cachedColor != null) {
                    result.iconColor = cachedColor;
                } else {
                    int color = 0;
                    try {
                        color = drawableColor(listener.getPackageManager().getApplicationIcon(packageName));
                    } catch (Throwable ignored) {
                    }
                    synchronized (iconColorCache) {
                        iconColorCache.put(packageName, color);
                    }
                    result.iconColor = color;
                }
            }
        }
        boolean downloads = prefs.getBoolean("progress_downloads", true);
        int progressMax = extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        int progress = extras.getInt(Notification.EXTRA_PROGRESS, 0);
        // The download path requires a positive maximum, a non-negative position and a determinate
        // bar. Otherwise the method continues to the timer and media checks.
        if (downloads && progressMax > 0 && progress >= 0
                && !extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
            result.kind = "download";
            result.label = title != null ? title.toString() : result.kind;
            result.priority = 2;
            result.max = progressMax;
            // The position is clamped to the maximum, for example progress 150 with max 100 is
            // reported as 100.
            result.position = Math.min(progress, result.max);
            result.expires = Long.MAX_VALUE;
            return result;
        }
        if (prefs.getBoolean("progress_timers", true)
                && "com.google.android.deskclock".equals(sbn.getPackageName())) {
            // The clock app encodes remaining (⏳) and total (Σ) times in the sort key
            String sortKey = notification.getSortKey();
            // Only running timers are parsed. Each '|'-separated part may carry either marker, and
            // a part that is missing or fails to parse leaves -1, which rejects the timer below.
            if (sortKey != null && sortKey.contains("RUNNING")) {
                long remaining = -1;
                long total = -1;
                for (String part : sortKey.split("\\|")) {
                    if (part.contains("⏳")) {
                        remaining = parseDuration(part.substring(part.indexOf("⏳") + 1));
                    }
                    if (part.contains("Σ")) {
                        total = parseDuration(part.substring(part.indexOf("Σ") + 1));
                    }
                }
                if (total > 0 && remaining >= 0 && remaining <= total) {
                    result.kind = "timer";
                    result.label = title != null ? title.toString() : result.kind;
                    result.priority = 1;
                    result.max = total;
                    result.position = remaining;
                    // A speed of -1 tells readers that the position counts down, from remaining
                    // toward 0, as time passes after updated.
                    result.speed = -1f;
                    result.updated = updated;
                    // The entry expires one second after the timer should reach zero. For example,
                    // remaining 65000 expires at updated + 66000.
                    result.expires = updated + remaining + 1000;
                    return result;
                }
            }
        }
        // Disabling media progress ends the search here with null, since media is the last source
        // checked.
        if (!prefs.getBoolean("progress_media", true)) return null;
        try {
            MediaSession.Token token = extras.getParcelable(
                    Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class);
            if (token == null) return null;
            MediaController controller = new MediaController(listener, token);
            PlaybackState state = controller.getPlaybackState();
            MediaMetadata metadata = controller.getMetadata();
            // A missing metadata object or a zero duration gives max 0, which is rejected along
            // with any state other than playing.
            long max = metadata == null
                    ? 0 : metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
            if (state == null || state.getState() != PlaybackState.STATE_PLAYING || max <= 0) return null;
            result.kind = "media";
            result.label = title != null ? title.toString() : result.kind;
            result.priority = 0;
            result.max = max;
            if (notificationColor && metadata != null) {
                int color = artworkColor(metadata, result.packageName, result.max);
                if (color != 0) result.color = color;
            }
            result.speed = state.getPlaybackSpeed();
            // The reported position is extrapolated to now. For example, position 60000 last
            // updated 2000 ms ago at speed 1.5 gives 63000, clamped to [0, max]. A last-update
            // time in the future counts as 0 elapsed.
            long elapsed = Math.max(
                    0, updated - state.getLastPositionUpdateTime());
            long movement = (long) (elapsed * result.speed);
            result.position = Math.max(0, Math.min(
                    result.max, state.getPosition() + movement));
            result.updated = updated;
            // Media entries are valid for 30 seconds, so a reader must get a fresh publish before
            // then to keep showing them.
            result.expires = updated + 30_000;
            return result;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Parses "s", "m:s" or "h:m:s" into milliseconds, for example "1:05" gives 65000 and "1:02:03"
     * gives 3723000. Any non-numeric part, including an empty string, returns -1. So do more than
     * three parts, but only after the loop.
     */
    public static long parseDuration(String value) {
        long total = 0;
        String[] units = value.trim().split(":");
        for (String unit : units) {
            try {
                total = total * 60 + Long.parseLong(unit.trim());
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return units.length > 0 && units.length <= 3 ? total * 1000 : -1;
    }

    /**
     * Chooses the swatch in this order: vibrant, muted, then the palette's
     * dominant swatch. It returns 0 for a null or recycled bitmap, when no swatch exists, or when
     * palette generation throws.
     */
    public static int dominantColor(Bitmap bitmap) {
        try {
            if (bitmap == null || bitmap.isRecycled()) return 0;
            Palette palette = new Palette.Builder(bitmap).generate();
            Palette.Swatch swatch = palette.getVibrantSwatch();
            if (swatch == null) swatch = palette.getMutedSwatch();
            if (swatch == null) swatch = palette.getDominantSwatch();
            return swatch == null ? 0 : swatch.getRgb();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Renders the drawable into a 64x64 ARGB bitmap and extracts its colour, so icons of any size
     * cost the same.
     */
    public static int drawableColor(Drawable drawable) {
        if (drawable == null) return 0;
        // The bounds are saved because the drawable can be shared with other views. The finally
        // block puts them back even when drawing throws.
        Rect oldBounds = drawable.copyBounds();
        Bitmap bitmap = null;
        try {
            int size = 64;
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return dominantColor(bitmap);
        } catch (Throwable ignored) {
            return 0;
        } finally {
            drawable.setBounds(oldBounds);
            // Recycling happens only after dominantColor has returned a plain int, so nothing
            // still refers to the bitmap's pixels.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Writes progress, or clears it when progress is null, into device-protected preferences,
     * which are readable before the user unlocks.
     */
    public static void publishProgress(ActiveListener listener, ProgressInfo progress) {
        SharedPreferences preferences = listener.createDeviceProtectedStorageContext()
                .getSharedPreferences("notik_progress_runtime", Context.MODE_PRIVATE);
        // The signature leaves out expires and speed, so a change in only those fields is not
        // written.
        String signature = progress == null ? "" : progress.packageName
                + '|' + progress.kind + '|' + progress.position + '|' + progress.max
                + '|' + progress.updated + '|' + progress.color + '|' + progress.iconColor;
        // A repeated publish of the same state, or clearing state that is already cleared (both
        // give ""), returns without touching storage or observers.
        if (signature.equals(preferences.getString("signature", ""))) return;
        SharedPreferences.Editor editor = preferences.edit()
                .putString("signature", signature);
        // SharedPreferences applies clear() before any puts in the same editor, so the signature
        // written after it survives the commit.
        if (progress == null) editor.clear().putString("signature", "");
        else editor.putString("package", progress.packageName)
                .putString("kind", progress.kind)
                .putLong("position", progress.position)
                .putLong("max", progress.max)
                .putLong("updated", progress.updated)
                .putLong("expires", progress.expires)
                .putFloat("speed", progress.speed)
                .putInt("color", progress.color)
                .putInt("icon_color", progress.iconColor);
        // commit is synchronous. Observers are notified only after the data is actually stored, so
        // a reader woken by the change sees the new values.
        if (!editor.commit()) return;
        listener.getContentResolver().notifyChange(RuleSync.progressUri, null);
    }
}
