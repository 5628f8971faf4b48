/*
 * Draws live upload and download speeds as an overlay on an anchor view in the status bar, placed
 * just left of the system icon area. refresh reloads settings, decides visibility from the anchor
 * and from the status-icon container or clock, takes a TrafficStats sample, redraws, and posts
 * refreshTask on the main-looper handler through scheduleNext. Rates come from the difference
 * between two consecutive samples, so refresh resets the baseline and its own sample always yields
 * zero. onDraw takes its right edge from the icon container and from the owner's tracked icon,
 * then renders through drawPair using the text from formatSpeed.
 */
package app.progress;

import app.tasks.HeartbeatTask;
import app.ui.DispatchTask;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

public final class SpeedOverlayView extends View {
   public final View anchor;
   public final StatusBarLayoutManager owner;
   /**
    * Shared by onDraw and drawPair; drawPair changes the text size only while drawing a marker and
    * restores it afterwards.
    */
   public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
   public final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Replaced on every refresh; until the first refresh it is empty, so every lookup falls back to
    * its default.
    */
   public HashMap settings = new HashMap();
   public int cachedColor = -1;
   /**
    * Zero means there is no baseline yet, and sampleTraffic then reports zero rates.
    */
   public long lastSampleTime;
   public long lastRxBytes;
   public long lastTxBytes;
   /**
    * Bytes per second computed by the latest sampleTraffic call.
    */
   public double downloadRate;
   public double uploadRate;
   /**
    * Target state last given to setShown, which may differ from getVisibility while a fade runs;
    * scheduleNext posts only while this is true.
    */
   public boolean shown;
   /**
    * Set by OverlayCoordinator; while true, refresh always hides the view.
    */
   public boolean suspended;
   public final HeartbeatTask refreshTask;

   public SpeedOverlayView(StatusBarLayoutManager owner, View anchor) {
      super(anchor.getContext());
      this.refreshTask = new HeartbeatTask(4, this);
      this.anchor = anchor;
      this.owner = owner;
      // Starts invisible and fully transparent so that the first setShown(true) fades it in from
      // zero.
      this.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      this.setVisibility(INVISIBLE);
      this.setAlpha(0.0F);
   }

   /**
    * Depth-first search that returns the first TextView whose simple class name contains "clock",
    * ignoring case; Locale.ROOT keeps lowercasing independent of the device language. A leaf that
    * is not a match returns null.
    */
   public static TextView findClockView(View view) {
      if (view instanceof TextView && view.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("clock")) {
         return (TextView)view;
      } else if (view instanceof ViewGroup) {
         for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
            TextView clock = findClockView(((ViewGroup)view).getChildAt(i));
            if (clock != null) {
               return clock;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Depth-first search for a ViewGroup whose resource entry name or class name marks it as the
    * status icon container; a non-group leaf never matches, even when its name would.
    */
   public static View findStatusIcons(View view) {
      String className = view.getClass().getSimpleName().toLowerCase(Locale.ROOT);
      String entryName = "";

      try {
         // Views without a resource id make the lookup throw; the name then stays empty and only
         // the class-name test can match.
         entryName = view.getResources().getResourceEntryName(view.getId()).toLowerCase(Locale.ROOT);
      } catch (Exception ignored) {
      }

      if (!(view instanceof ViewGroup)) {
         return null;
      } else if (!entryName.contains("status_icons") && !entryName.contains("statusicons") && !entryName.contains("system_icons") && !className.contains("statusiconcontainer")) {
         for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
            View found = findStatusIcons(((ViewGroup)view).getChildAt(i));
            if (found != null) {
               return found;
            }
         }

         return null;
      } else {
         return view;
      }
   }

   /**
    * Example: 72 dp at density 2.75 gives 198 px.
    */
   public final int dpToPx(float dp) {
      return Math.round(dp * this.getResources().getDisplayMetrics().density);
   }

   /**
    * Right-aligns the pair at right: the marker sits rightmost at the optional marker size, and
    * the text ends one marker gap to its left. Example at density 2 with the default 2 dp gap:
    * right 500, marker width 12, text width 60 puts the marker at 488 and the text at 424.
    */
   public final void drawPair(Canvas canvas, String marker, String text, float right, float baseline, boolean withMarker) {
      float savedSize;
      if (!withMarker) {
         canvas.drawText(text, right - this.paint.measureText(text), baseline, this.paint);
      } else {
         savedSize = this.paint.getTextSize();
         int markerSize = StatusTextFormatter.getIntSetting(this.settings, "network_marker_size", 0, 0, 32);
         // A marker size of 0 keeps the main text size for the marker.
         if (markerSize > 0) {
            this.paint.setTextSize((float)this.dpToPx((float)markerSize));
         }

         right -= this.paint.measureText(marker);
         canvas.drawText(marker, right, baseline, this.paint);
         // Restored before measuring the text so that the text is laid out at the main size.
         this.paint.setTextSize(savedSize);
         canvas.drawText(text, right - (float)this.dpToPx((float)StatusTextFormatter.getIntSetting(this.settings, "network_marker_gap", 2, 0, 24)) - this.paint.measureText(text), baseline, this.paint);
      }
   }

   /**
    * Returns the smallest x, relative to the anchor, of visible, non-transparent leaves with a
    * width; a group uses only its children. Hidden views and groups whose children are all hidden
    * give Float.MAX_VALUE, so Math.min skips them.
    */
   public final float findLeftEdge(View view) {
      if (view.getVisibility() == VISIBLE && !(view.getAlpha() <= 0.01F) && view.getWidth() != 0) {
         if (view instanceof ViewGroup && ((ViewGroup)view).getChildCount() > 0) {
            float left = Float.MAX_VALUE;

            for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
               left = Math.min(left, this.findLeftEdge(((ViewGroup)view).getChildAt(i)));
            }

            return left;
         } else {
            int[] viewLocation = new int[2];
            int[] anchorLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            this.anchor.getLocationOnScreen(anchorLocation);
            return (float)(viewLocation[0] - anchorLocation[0]);
         }
      } else {
         return Float.MAX_VALUE;
      }
   }

   /**
    * Walks up through the parents to the anchor; any step that is not VISIBLE or has alpha at or
    * below 0.01 fails. Running out of parents before reaching the anchor still counts as visible.
    */
   public final boolean isChainVisible(View view) {
      while(view != null && view != this.anchor) {
         if (view.getVisibility() != VISIBLE || view.getAlpha() <= 0.01F) {
            return false;
         }

         Object parent = view.getParent() instanceof View ? (View)view.getParent() : null;
         view = (View)parent;
      }

      return true;
   }

   public final void refresh() {
      this.settings = StatusTextFormatter.loadSettingsMap(this.getContext());
      // Dropping the pending run first keeps repeated refresh calls from stacking several
      // scheduled runs.
      this.handler.removeCallbacks(this.refreshTask);
      this.lastSampleTime = 0L;
      boolean visible = StatusTextFormatter.isSettingEnabled(this.settings, "network_enabled");
      if (visible && !this.suspended && this.anchor.isShown() && this.anchor.getAlpha() > 0.01F) {
         TextView clock = findClockView(this.anchor);
         View statusIcons = findStatusIcons(this.anchor);
         // The icon container decides visibility when one is found; otherwise the clock decides,
         // and with neither the overlay is shown.
         if (statusIcons != null) {
            visible = this.isChainVisible(statusIcons);
         } else {
            visible = clock == null || this.isChainVisible(clock);
         }
      } else {
         visible = false;
      }

      // Must precede scheduleNext, which posts nothing unless shown is already true.
      this.setShown(visible);
      if (visible) {
         this.sampleTraffic();
         this.invalidate();
         this.scheduleNext();
      }

   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // During a fade-out the view stays VISIBLE until the end action runs, so drawing continues
      // while alpha drops.
      if (this.getVisibility() != VISIBLE) {
         return;
      }

      View anchorView = this.anchor;
      TextView clock = findClockView(anchorView);
      int color;
      // The text color follows the clock; the fallback -1 is opaque white as an ARGB int.
      if (clock != null) {
         color = clock.getCurrentTextColor();
      } else {
         color = -1;
      }

      this.paint.setColor(color);
      View statusIcons;
      if (anchorView instanceof ViewGroup) {
         statusIcons = findStatusIcons(this.anchor);
      } else {
         statusIcons = null;
      }

      float right;
      if (statusIcons == null) {
         // Without an icon container, the text ends 72 dp from the view's right side.
         right = (float)(this.getWidth() - this.dpToPx(72.0F));
      } else {
         right = this.findLeftEdge(statusIcons);
      }

      // Keep the text left of the icon view tracked by the layout manager
      View rightIcon = StatusBarLayoutManager.findBatteryView(anchorView);
      float iconLeft;
      // A transparent icon that still has a laid-out drawable in the owner's batteryDrawables uses
      // that drawable's left bound. A transparent icon without one is ignored, and a visible one
      // is measured on screen relative to the anchor.
      if (rightIcon != null && rightIcon.isAttachedToWindow() && rightIcon.getVisibility() == VISIBLE && rightIcon.getWidth() > 0) {
         Drawable drawable = (ReflectiveSizeDrawable)this.owner.batteryDrawables.get(rightIcon);
         if (drawable != null && rightIcon.getAlpha() <= 0.01F && !drawable.getBounds().isEmpty()) {
            iconLeft = (float)drawable.getBounds().left;
         } else if (rightIcon.getAlpha() <= 0.01F) {
            iconLeft = Float.MAX_VALUE;
         } else {
            int[] iconLocation = new int[2];
            int[] anchorLocation = new int[2];
            rightIcon.getLocationOnScreen(iconLocation);
            anchorView.getLocationOnScreen(anchorLocation);
            iconLeft = (float)(iconLocation[0] - anchorLocation[0]);
         }
      } else {
         iconLeft = Float.MAX_VALUE;
      }

      // Takes whichever edge lies further left; if both searches found nothing, the 72 dp fallback
      // applies.
      right = Math.min(right, iconLeft);
      if (right == Float.MAX_VALUE) {
         right = (float)(this.getWidth() - this.dpToPx(72.0F));
      }

      float padding = (float)StatusTextFormatter.getIntSetting(this.settings, "network_padding", 8, -8, 32);
      // Padding defaults to 8 dp (range -8 to 32) and the edge never goes below 72 dp. At density
      // 2: right 300 becomes 284, and right 100 becomes max(144, 84) = 144.
      right = Math.max((float)this.dpToPx(72.0F), right - (float)this.dpToPx(padding));
      float textSize = (float)StatusTextFormatter.getIntSetting(this.settings, "network_size", 10, 0, 24);
      // A size setting of 0 means the default 10 dp.
      textSize = (float)this.dpToPx(textSize == 0.0F ? 10.0F : textSize);
      this.paint.setTextSize(textSize);
      Paint paint = this.paint;
      Typeface typeface;
      if (Boolean.parseBoolean((String)this.settings.getOrDefault("network_bold", "false"))) {
         typeface = Typeface.DEFAULT_BOLD;
      } else {
         typeface = Typeface.DEFAULT;
      }

      paint.setTypeface(typeface);
      // Each style replaces the pair in turn, so an unknown or missing style keeps the plain
      // arrows. Index 0 marks upload and index 1 download, and "both" uses the same glyph for
      // each.
      String[] markerPair = new String[]{"↑", "↓"};
      String markerStyle = (String)this.settings.getOrDefault("network_marker", "arrow");
      String[] markers = markerPair;
      if ("triangle".equals(markerStyle)) {
         markers = new String[]{"▲", "▼"};
      }

      markerPair = markers;
      if ("outline".equals(markerStyle)) {
         markerPair = new String[]{"△", "▽"};
      }

      markers = markerPair;
      if ("outline_arrow".equals(markerStyle)) {
         markers = new String[]{"⇧", "⇩"};
      }

      markerPair = markers;
      if ("dashed".equals(markerStyle)) {
         markerPair = new String[]{"⇡", "⇣"};
      }

      markers = markerPair;
      if ("chevron".equals(markerStyle)) {
         markers = new String[]{"⌃", "⌄"};
      }

      markerPair = markers;
      if ("both".equals(markerStyle)) {
         markerPair = new String[]{"↕", "↕"};
      }

      markers = markerPair;
      if ("ascii".equals(markerStyle)) {
         markers = new String[]{"^", "v"};
      }

      if ("block".equals(markerStyle)) {
         markers = new String[]{"⬆", "⬇"};
      }

      boolean withMarkers = Boolean.parseBoolean((String)this.settings.getOrDefault("network_arrows", "true"));
      String upload = this.formatSpeed(this.uploadRate);
      String download = this.formatSpeed(this.downloadRate);
      // "horizontal" draws download at the right edge with upload to its left, and "active" draws
      // only the faster direction, with ties going to upload. Any other value stacks upload above
      // download.
      String layout = (String)this.settings.getOrDefault("network_layout", "vertical");
      float centerY = (float)this.getHeight() / 2.0F;
      float ascent = this.paint.ascent();
      // Ascent is negative and descent positive, so subtracting their midpoint centers the glyphs
      // vertically. Example: ascent -20, descent 6 gives middle -7; with centerY 30 the baseline
      // is 37.
      float middle = (this.paint.descent() + ascent) / 2.0F;
      if ("horizontal".equals(layout)) {
         float baseline = centerY - middle;
         this.drawPair(canvas, markers[1], download, right, baseline, withMarkers);
         String upMarker = markers[0];
         String downMarker = markers[1];
         float offset = this.paint.measureText(download);
         if (withMarkers) {
            float savedSize = this.paint.getTextSize();
            int markerSize = StatusTextFormatter.getIntSetting(this.settings, "network_marker_size", 0, 0, 32);
            if (markerSize > 0) {
               this.paint.setTextSize((float)this.dpToPx((float)markerSize));
            }

            // Repeats drawPair's marker measurement to find where the download pair ends, because
            // drawPair returns no width.
            float markerWidth = this.paint.measureText(downMarker) + (float)this.dpToPx((float)StatusTextFormatter.getIntSetting(this.settings, "network_marker_gap", 2, 0, 24));
            this.paint.setTextSize(savedSize);
            offset += markerWidth;
         }

         // Upload ends 10 dp left of the download pair.
         this.drawPair(canvas, upMarker, upload, right - offset - (float)this.dpToPx(10.0F), baseline, withMarkers);
         return;
      } else if ("active".equals(layout)) {
         double up = this.uploadRate;
         double down = this.downloadRate;
         String marker;
         if (up >= down) {
            marker = markers[0];
         } else {
            marker = markers[1];
         }

         String text = download;
         if (up >= down) {
            text = upload;
         }

         this.drawPair(canvas, marker, text, right, centerY - middle, withMarkers);
      } else {
         // Line gap defaults to 0 (range -8 to 16 dp); the two baselines sit half a line above and
         // below the center.
         float lineGap = (float)this.dpToPx((float)StatusTextFormatter.getIntSetting(this.settings, "network_line_gap", 0, -8, 16));
         float lineHeight = this.paint.getTextSize() + lineGap;
         this.drawPair(canvas, markers[0], upload, right, centerY - lineHeight / 2.0F - middle, withMarkers);
         this.drawPair(canvas, markers[1], download, right, centerY + lineHeight / 2.0F - middle, withMarkers);
      }

   }

   public final void sampleTraffic() {
      long now = SystemClock.elapsedRealtime();
      long rxBytes = TrafficStats.getTotalRxBytes();
      long txBytes = TrafficStats.getTotalTxBytes();
      // The rates fall back to zero with no baseline, with a clock that has not advanced, or when
      // either counter went backwards.
      if (this.lastSampleTime > 0L && now > this.lastSampleTime && rxBytes >= this.lastRxBytes && txBytes >= this.lastTxBytes) {
         // Bytes per millisecond scaled to per second. Example: 512,000 received bytes over 500 ms
         // gives 1,024,000 B/s.
         this.downloadRate = (double)(rxBytes - this.lastRxBytes) * 1000.0D / (double)(now - this.lastSampleTime);
         this.uploadRate = (double)(txBytes - this.lastTxBytes) * 1000.0D / (double)(now - this.lastSampleTime);
      } else {
         this.downloadRate = 0.0D;
         this.uploadRate = 0.0D;
      }

      // Always stored, so a rejected sample still becomes the baseline for the next one.
      this.lastSampleTime = now;
      this.lastRxBytes = rxBytes;
      this.lastTxBytes = txBytes;
   }

   public final void scheduleNext() {
      if (this.shown) {
         // Default 1000 ms, clamped to between 250 and 5000 ms.
         int interval = StatusTextFormatter.getIntSetting(this.settings, "network_interval", 1000, 250, 5000);
         PowerManager powerManager = (PowerManager)this.getContext().getSystemService(Context.POWER_SERVICE);
         int delay = interval;
         if (powerManager != null) {
            delay = interval;
            // Poll less often while the screen is off
            if (!powerManager.isInteractive()) {
               // Example: a 1000 ms interval becomes 5000 ms while the device is not interactive.
               delay = Math.max(interval, 5000);
            }
         }

         this.handler.postDelayed(this.refreshTask, (long)delay);
      }

   }

   /**
    * Does nothing when the state is unchanged; otherwise it cancels any running fade so fade-in
    * and fade-out never overlap.
    */
   public final void setShown(boolean visible) {
      if (this.shown != visible) {
         this.shown = visible;
         this.animate().cancel();
         if (visible) {
            this.setVisibility(VISIBLE);
            this.animate().alpha(1.0F).setDuration(100L).start();
         } else {
            // The end action, DispatchTask code 5, runs only if this 65 ms fade completes without
            // being cancelled.
            this.animate().alpha(0.0F).setDuration(65L).withEndAction(new DispatchTask(5, this)).start();
         }

      }
   }

   /**
    * The unit defaults to "bytes_1024": a "bits" prefix multiplies by 8, and a "1024" suffix picks
    * base 1024, otherwise 1000. Example with the default: 1,536,000 B/s divided by 1024 gives
    * 1500, then 1.4648, shown as "1.46MB/s".
    */
   public final String formatSpeed(double bytesPerSecond) {
      String unit = (String)this.settings.getOrDefault("network_unit", "bytes_1024");
      boolean bits = unit.startsWith("bits");
      int base;
      if (unit.endsWith("1024")) {
         base = 1024;
      } else {
         base = 1000;
      }

      double nonNegative = Math.max(0.0D, bytesPerSecond);
      byte multiplier = 1;
      if (bits) {
         multiplier = 8;
      }

      bytesPerSecond = nonNegative * (double)multiplier;
      // The threshold is counted in units of base; at 5 with base 1024, anything below 5120 shows
      // as zero.
      if (bytesPerSecond < (double)(StatusTextFormatter.getIntSetting(this.settings, "network_threshold", 0, 0, 100000) * base)) {
         bytesPerSecond = 0.0D;
      }

      String[] suffixes;
      if (bits) {
         if (base == 1024) {
            suffixes = new String[]{"b", "Kib", "Mib", "Gib"};
         } else {
            suffixes = new String[]{"b", "Kb", "Mb", "Gb"};
         }
      } else {
         suffixes = new String[]{"B", "KB", "MB", "GB"};
      }

      int index = 0;

      // Scaling stops at the last suffix, so very large rates stay in the G unit.
      while(bytesPerSecond >= (double)base && index < suffixes.length - 1) {
         bytesPerSecond /= (double)base;
         ++index;
      }

      String pattern;
      Object[] args;
      // Fewer decimals for larger numbers keep the width similar: 123 shows as "123", 12.3 as
      // "12.3" and 1.23 as "1.23".
      if (bytesPerSecond >= 100.0D) {
         pattern = "%.0f";
         args = new Object[]{bytesPerSecond};
      } else if (bytesPerSecond >= 10.0D) {
         pattern = "%.1f";
         args = new Object[]{bytesPerSecond};
      } else {
         pattern = "%.2f";
         args = new Object[]{bytesPerSecond};
      }

      // Locale.ROOT keeps a dot as the decimal separator whatever the device language.
      String number = String.format(Locale.ROOT, pattern, args);
      String suffix = suffixes[index];
      boolean perSecond = Boolean.parseBoolean((String)this.settings.getOrDefault("network_per_second", "true"));
      StringBuilder builder = new StringBuilder();
      builder.append(number);
      builder.append(suffix);
      suffix = "";
      if (perSecond) {
         suffix = "/s";
      }

      builder.append(suffix);
      return builder.toString();
   }
}
