/*
 * Shows a thin linear bar or a circular arc for a progress that is read from a content provider,
 * either inside a window's overlay or as its own window. refresh() reloads the settings and the
 * progress rows, asks shouldShow() whether the bar may appear, fades the view in or out, and keeps
 * the rows in state for onDraw(). onDraw() moves media and timer positions forward from their last
 * update time and speed, picks a color by the configured mode, and draws a track and a fill in the
 * style set for the current orientation. A HeartbeatTask is reposted every second while the bar is
 * shown, or while only the fullscreen check hides it.
 */
package app.progress;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import app.tasks.HeartbeatTask;
import app.ui.DispatchTask;

import java.util.HashMap;

public final class ProgressView extends View {
  /**
   * When set, shouldShow() refuses while the system UI is started, or while the device is unlocked
   * and overlay permission is granted.
   */
  public final boolean overlay;
  /**
   * When set, shouldShow() refuses whenever the keyguard is not locked, so such a view only
   * appears on the lock screen.
   */
  public final boolean lockScreenAware;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final HeartbeatTask refreshTask = new HeartbeatTask(6, this);
  /**
   * refresh() replaces both maps. state stays empty until the first refresh, and onDraw() draws
   * nothing while it is empty.
   */
  public HashMap<String, String> settings = new HashMap<>(), state = new HashMap<>();
  /**
   * Used as the bottom edge in pixels when the linear bar is not at the top. Unlike the other
   * sizes, it is not scaled by density.
   */
  public int height = 32;
  /**
   * checkFullscreen is set by ProgressOverlay. hidden records that the previous refresh left the
   * view fullscreen-hidden, so the next show skips the fade-in.
   */
  public boolean checkFullscreen = true, hidden;
  /**
   * When non-null, the fullscreen test looks at this view's visibility. Otherwise it asks whether
   * the root window insets show the status bars.
   */
  public View anchorView;

  public ProgressView(Context context, boolean overlay, boolean lockScreenAware) {
    super(context);
    this.overlay = overlay;
    this.lockScreenAware = lockScreenAware;
    // Keeps the bar out of the tree that accessibility services see.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  /**
   * Rounds half up. For example, 3 dp at density 2.75 gives 8.25 + 0.5, which truncates to 8.
   */
  public final int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Refuses when the feature is off, the style is "off", or no kind is present. It then refuses on
   * any of the visibility rules, and finally needs the expiry to lie in the future.
   */
  public final boolean shouldShow(HashMap<String, String> progress) {
    if (!StatusTextFormatter.isSettingEnabled(settings, "progress_enabled")
            || "off".equals(getStyle())
            || !progress.containsKey("kind")) {
      return false;
    }

    KeyguardManager manager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
    // A missing KeyguardManager counts as unlocked.
    boolean locked = manager != null && manager.isKeyguardLocked();
    // The in-window bar stays hidden while the system overlay can take over.
    if (lockScreenAware && !locked
            || overlay
            && (RuleSync.isSystemUiStarted(getContext())
            || !locked && Settings.canDrawOverlays(getContext()))
            || !locked
            && StatusTextFormatter.isSettingEnabled(settings, "progress_hide_fullscreen")
            && (anchorView != null
            ? !checkFullscreen
            || !anchorView.isAttachedToWindow()
            || !anchorView.isShown()
            || anchorView.getWindowVisibility() != VISIBLE
            || anchorView.getAlpha() <= 0.01f
            : getRootWindowInsets() != null
            && !getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()))
            || locked && !StatusTextFormatter.isSettingEnabled(settings, "progress_lockscreen")) {
      return false;
    }

    // The expiry is compared with elapsedRealtime, so it must come from the same clock. A missing
    // or non-numeric value gives 0, and the bar never shows.
    long expiry = ProgressOverlay.getLong(progress, "expires");
    return expiry > SystemClock.elapsedRealtime();
  }

  public final void refresh() {
    // Settings are reloaded first because shouldShow() and getStyle() read them.
    settings = StatusTextFormatter.loadSettingsMap(getContext());
    HashMap<String, String> progress = new HashMap<>();
    // Column 0 holds the key and column 1 the value. A later row with the same key overwrites an
    // earlier one.
    try (Cursor cursor = getContext().getContentResolver().query(RuleSync.progressUri, null, null, null, null)) {
      if (cursor != null) {
        while (cursor.moveToNext()) progress.put(cursor.getString(0), cursor.getString(1));
      }
    } catch (Throwable e) {
      // On failure, any rows already read are kept. Without a kind, shouldShow() returns false.
      Log.w("NotikSB/progress", "Cannot read progress state", e);
    }

    // Removing before any repost keeps at most one pending task.
    handler.removeCallbacks(refreshTask);
    state = progress;
    // True only with an anchor, the hide-fullscreen setting on, and checkFullscreen false.
    boolean fullscreenHidden = anchorView != null
            && StatusTextFormatter.isSettingEnabled(settings, "progress_hide_fullscreen")
            && !checkFullscreen;
    if (shouldShow(progress)) {
      // The view was fullscreen-hidden on the last refresh, so it returns at full alpha with no
      // fade.
      if (hidden) {
        animate().cancel();
        setVisibility(VISIBLE);
        setAlpha(1f);
      } else if (getVisibility() != VISIBLE) {
        animate().cancel();
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(220).start();
      } else if (getAlpha() < 1f) {
        animate().cancel();
        animate().alpha(1f).setDuration(220).start();
      }
      invalidate();
      handler.postDelayed(refreshTask, 1_000);
    } else if (fullscreenHidden) {
      animate().cancel();
      setAlpha(0f);
      setVisibility(INVISIBLE);
    } else if (getVisibility() == VISIBLE) {
      animate().cancel();
      animate()
              .alpha(0f)
              .setDuration(420)
              .withEndAction(new DispatchTask(7, this))
              .start();
    }
    // This is updated after the branches, so the check above sees the value from the previous
    // refresh.
    hidden = fullscreenHidden;
    // Keep polling while a live progress is only hidden by the fullscreen check.
    if (anchorView != null
            && StatusTextFormatter.isSettingEnabled(settings, "progress_hide_fullscreen")
            && progress.containsKey("kind")
            && ProgressOverlay.getLong(progress, "expires") > SystemClock.elapsedRealtime()
            && !shouldShow(progress)) {
      // shouldShow() is called again here, after state has been replaced.
      handler.postDelayed(refreshTask, 1_000);
    }
  }

  /**
   * Cancels the pending task and the animation, but leaves visibility and alpha as they are.
   */
  public final void hide() {
    handler.removeCallbacks(refreshTask);
    animate().cancel();
  }

  /**
   * The orientation-specific key wins, then progress_style, then "linear". For example, in
   * landscape with only progress_style=circular set, the result is circular.
   */
  public final String getStyle() {
    String key = getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE
            ? "progress_style_landscape"
            : "progress_style_portrait";
    return settings.getOrDefault(key, settings.getOrDefault("progress_style", "linear"));
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (state.isEmpty()) return;
    long max = ProgressOverlay.getLong(state, "max");
    // A missing or non-positive max draws nothing, which also avoids dividing by zero.
    if (max <= 0) return;
    float position = ProgressOverlay.getLong(state, "position");
    String kind = state.get("kind");
    // Extrapolates as position + elapsed ms × speed. For example, position 30000, max 60000,
    // updated 2000 ms ago and speed 1 give 32000, about 53%.
    if ("media".equals(kind) || "timer".equals(kind)) {
      long elapsed = Math.max(0, SystemClock.elapsedRealtime()
              - ProgressOverlay.getLong(state, "updated"));
      float speed = 0f;
      try {
        // A missing or non-numeric speed leaves 0, so the position is not moved.
        speed = Float.parseFloat(state.get("speed"));
      } catch (Exception ignored) {
      }
      position += elapsed * speed;
    }
    // Clamps the ratio to 0..1, so an overrun fills the bar and a negative value shows empty.
    float progress = Math.max(0, Math.min(1, position / max));
    String packageName = state.getOrDefault("package", "");
    // A per-package mode overrides the global one unless it is absent or "default".
    String colorMode = settings.get("progress_color_" + packageName);
    if (colorMode == null || "default".equals(colorMode)) {
      colorMode = settings.getOrDefault("progress_color_mode", "dynamic");
    }
    // 0 means no color chosen yet, so a zero notification color falls through to the next source.
    int color = 0;
    boolean customColorSet = false;
    if ("notification".equals(colorMode)) {
      color = (int) ProgressOverlay.getLong(state, "color");
      if (color == 0) color = (int) ProgressOverlay.getLong(state, "icon_color");
    }
    if (color == 0 && "app_icon".equals(colorMode)) {
      color = (int) ProgressOverlay.getLong(state, "icon_color");
    }
    // Uses the per-package custom color, then the global one, then #6750A4. customColorSet keeps a
    // parsed color of 0 from being replaced by the accent.
    if (color == 0 && "custom".equals(colorMode)) {
      try {
        color = Color.parseColor(settings.getOrDefault(
                "progress_custom_color_" + packageName,
                settings.getOrDefault("progress_custom_color", "#6750A4")));
        customColorSet = true;
      } catch (Exception ignored) {
      }
    }
    if (color == 0 && !customColorSet) {
      try {
        // The system accent is used when no mode produced a color. If that resource lookup throws,
        // a fixed purple is used instead.
        color = getContext().getColor(android.R.color.system_accent1_500);
      } catch (Exception ignored) {
        color = 0xFF6750A4;
      }
    }
    String style = getStyle();
    boolean blackTrack = StatusTextFormatter.isSettingEnabled(settings, "progress_black_track");
    // A track of 0 means no track is drawn.
    int track = blackTrack ? Color.BLACK : 0;
    if ("circular".equals(style)) {
      // diameter is the circle's size in pixels, and strokeWidth is the line thickness.
      float diameter = dp(StatusTextFormatter.getIntSetting(
              settings, "progress_circle_size", 24, 8, 90));
      float strokeWidth = dp(StatusTextFormatter.getIntSetting(
              settings, "progress_circle_thickness", 3, 1, 30));
      float offsetX = 0f;
      try {
        offsetX = Float.parseFloat(settings.get("progress_circle_x"));
      } catch (Exception ignored) {
      }
      if (!Float.isFinite(offsetX)) offsetX = 0f;
      // The offset is clamped to ±100 dp from the horizontal center, and non-finite input becomes
      // 0. For example, 250 becomes 100, which is 300 px right of center at density 3.
      float centerX = getWidth() / 2f + Math.max(-100, Math.min(100, offsetX))
              * getResources().getDisplayMetrics().density;
      float offsetY = 0f;
      try {
        offsetY = Float.parseFloat(settings.get("progress_circle_y"));
      } catch (Exception ignored) {
      }
      if (!Float.isFinite(offsetY)) offsetY = 0f;
      offsetY = Math.max(-100, Math.min(100, offsetY));
      // At density 2: 64/2 − 6 = 26, plus 9.2 padding, gives a center at 35.2 px before the
      // vertical offset.
      float baseY = dp(32) / 2f - dp(3);
      float padding = 4.6f * getResources().getDisplayMetrics().density;
      float center = baseY + padding
              + offsetY * getResources().getDisplayMetrics().density;
      // The rectangle is inset by half the stroke so the stroke's outer edge matches the diameter.
      RectF bounds = new RectF(
              centerX - diameter / 2 + strokeWidth / 2,
              center - diameter / 2 + strokeWidth / 2,
              centerX + diameter / 2 - strokeWidth / 2,
              center + diameter / 2 - strokeWidth / 2);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(strokeWidth);
      paint.setStrokeCap(Boolean.parseBoolean(
              settings.getOrDefault("progress_rounded", "true"))
              ? Paint.Cap.ROUND
              : Paint.Cap.BUTT);
      if (track != 0) {
        paint.setColor(track);
        // The arc starts at −90°, which is 12 o'clock, and sweeps clockwise.
        canvas.drawArc(bounds, -90, 360, false, paint);
      }
      paint.setColor(color);
      canvas.drawArc(bounds, -90, progress * 360, false, paint);
      // The paint is shared, so its style is reset to FILL before the linear path reuses it.
      paint.setStyle(Paint.Style.FILL);
      return;
    }
    float linearHeight = dp(StatusTextFormatter.getIntSetting(
            settings, "progress_linear_thickness", 3, 1, 40));
    float linearOffset = 0f;
    try {
      linearOffset = Float.parseFloat(settings.get("progress_linear_offset"));
    } catch (Exception ignored) {
    }
    if (!Float.isFinite(linearOffset)) linearOffset = 0f;
    linearOffset = Math.max(-100, Math.min(100, linearOffset))
            * getResources().getDisplayMetrics().density;
    String linearPosition = settings.getOrDefault("progress_linear_position", "top");
    // For example, with height 32 and a thickness of 6 px at density 2, a bottom bar starts at 26
    // before the offset.
    float top = ("top".equals(linearPosition) ? 0 : height - linearHeight) + linearOffset;
    // A radius of half the thickness gives pill-shaped ends.
    float radius = Boolean.parseBoolean(settings.getOrDefault("progress_rounded", "true"))
            ? linearHeight / 2
            : 0;
    if (track != 0) {
      paint.setColor(track);
      canvas.drawRoundRect(
              new RectF(0, top, getWidth(), top + linearHeight), radius, radius, paint);
    }
    paint.setColor(color);
    // The fill width is progress × view width, drawn from the left edge.
    canvas.drawRoundRect(
            new RectF(0, top, getWidth() * progress, top + linearHeight),
            radius,
            radius,
            paint);
  }
}
