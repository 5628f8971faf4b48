/*
 * Rearranges the system status bar into two stacked rows. It searches view trees by resource entry
 * name and class name for the clock, notification icons, system icons and battery, then moves them
 * with translations instead of changing layout parameters. attachLeftLayout and attachRightLayout
 * do the one-time wiring and register pre-draw, layout-change and attach listeners, which run the
 * layout passes again on later frames. Every pass reads the volatile settings map fresh. Per-view
 * state lives in weak maps keyed by view, so detached views drop out, and all view work belongs on
 * the main thread that mainHandler posts to.
 */
package app.progress;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import cv.nguoiquanli.notiksb.Hooks;

import clock.ClockTextUpdater;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class StatusBarLayoutManager {
  private static final String TAG = "NotikSB/status";

  public final Hooks hooks;
  public final WeakHashMap swipeHelpers = new WeakHashMap<>();
  public final WeakHashMap startedPanels = new WeakHashMap<>();
  /**
   * Marks top-left containers already wired by attachLeftLayout, so a repeated call doesn't stack
   * a second set of listeners; it is written only after wiring completes.
   */
  public final WeakHashMap<View, Boolean> leftLaidOut = new WeakHashMap<>();
  public final WeakHashMap rightAttached = new WeakHashMap<>();
  /**
   * Records, per top-right container, the icons area and battery view that attachRightLayout
   * wired; it is written only on a successful setup.
   */
  public final WeakHashMap<View, View[]> rightLaidOut = new WeakHashMap<>();
  public final WeakHashMap<View, Long> leftRetryAt = new WeakHashMap<>();
  public final WeakHashMap<View, Long> rightRetryAt = new WeakHashMap<>();
  /**
   * Panels started by MessageTask kind 6: the detach listener and the pre-draw updater each one
   * got; AttachStateListener mode 1 removes both entries when the panel leaves the window.
   */
  public final WeakHashMap<View, AttachStateListener> trackedViews = new WeakHashMap<>();
  public final WeakHashMap<View, OverlayPositionUpdater> observedViews = new WeakHashMap<>();
  /**
   * Maps a notification icon container to {top-left container, clock}; layoutNotificationIcons
   * uses the first element to center media-session icons on the whole container.
   */
  public final WeakHashMap<View, View[]> groupPairs = new WeakHashMap<>();
  /** Every clock's ClockTextUpdater, held weakly; a settings change (DispatchTask 8) runs each at once. */
  public final Set<ClockTextUpdater> clockTasks = Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * Last target width and child count pushed to each notification icon container by
   * applyIconClipWidth, so the reflective writes repeat only when either value changes or force is
   * set.
   */
  public final WeakHashMap<View, Integer> iconWidths = new WeakHashMap<>();
  public final WeakHashMap<View, Integer> iconCounts = new WeakHashMap<>();
  /**
   * Icons currently given their own vertical offset as media-session notifications; removing an
   * entry is what triggers resetting that icon's translationY to 0.
   */
  public final WeakHashMap<View, Boolean> mediaSessionIcons = new WeakHashMap<>();
  public final WeakHashMap recyclerHosts = new WeakHashMap<>();
  /**
   * Clock typeface as first seen, so each clock update derives weight 400 from it instead of from
   * a typeface set by an earlier update.
   */
  public final WeakHashMap<TextView, Typeface> originalTypefaces = new WeakHashMap<>();
  /**
   * Overlay drawable that replaces each battery view; an entry here means the overlay is active
   * and the real battery is drawn at alpha 0.
   */
  public final WeakHashMap<View, ReflectiveSizeDrawable> batteryDrawables = new WeakHashMap<>();
  /**
   * Right-side icons this class has scaled, so they can be reset to 1.0 when the size setting
   * returns to 100 percent without touching icons it never scaled.
   */
  public final WeakHashMap<View, Boolean> scaledViews = new WeakHashMap<>();
  /**
   * Batteries that already have the attach listener from updateBatteryOverlay; the entry stays
   * even after the overlay is removed, so the listener is added only once per view.
   */
  public final WeakHashMap<View, Boolean> listenersAttached = new WeakHashMap<>();
  /**
   * Per-thread flag set while updateClockText writes to the clock, so a nested call made during
   * that write returns without writing again.
   */
  public final ThreadLocal<Boolean> reentryGuard = ThreadLocal.withInitial(() -> false);
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Gesture state for handleDoubleTap: the down time of the last event handled, and the uptime of
   * the last single tap, which resets to 0 after a double tap.
   */
  public long lastDownTime;
  public long lastTapTime;
  public boolean initialized;
  /**
   * Always replaced as a whole map, never changed in place. It is volatile so the layout passes
   * see a map assigned on another thread, and it starts empty so every lookup falls back to its
   * default.
   */
  public volatile Map<String, String> settings = Collections.emptyMap();

  public StatusBarLayoutManager(Hooks hooks) {
    this.hooks = hooks;
  }

  /**
   * Rounds to the nearest pixel by adding 0.5 before truncating: 14 dp at density 2.75 gives 38.5
   * + 0.5, which is 39 px.
   */
  public static int dpToPx(Context context, int dp) {
    float density = context.getResources().getDisplayMetrics().density;
    return (int) (dp * density + 0.5f);
  }

  /**
   * Depth-first, pre-order search that returns the first view whose lower-cased resource entry
   * name or simple class name contains any keyword; a parent match wins over its children and
   * visibility is ignored. Keywords must already be lower case to match. Returns null when nothing
   * matches.
   */
  public static View findViewByKeywords(View root, String... keywords) {
    String resName = getResourceName(root);
    String simple = root.getClass().getSimpleName().toLowerCase(Locale.ROOT);
    for (String keyword : keywords) {
      if (resName.contains(keyword) || simple.contains(keyword)) {
        return root;
      }
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int index = 0; index < group.getChildCount(); index++) {
        View found = findViewByKeywords(group.getChildAt(index), keywords);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Same search as findViewByKeywords, but any subtree whose root isn't VISIBLE is skipped. A name
   * match counts only when the view has positive width and isShown reports every ancestor visible;
   * otherwise the search continues into its children.
   */
  public static View findVisibleViewByKeywords(View root, String... keywords) {
    if (root.getVisibility() != View.VISIBLE) {
      return null;
    }
    String resName = getResourceName(root);
    String simple = root.getClass().getSimpleName().toLowerCase(Locale.ROOT);
    for (String keyword : keywords) {
      if ((resName.contains(keyword) || simple.contains(keyword))
          && root.getWidth() > 0
          && root.isShown()) {
        return root;
      }
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int index = 0; index < group.getChildCount(); index++) {
        View found = findVisibleViewByKeywords(group.getChildAt(index), keywords);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first visible TextView whose resource or class name contains "clock". Views that
   * don't qualify, whether they aren't TextViews or aren't visible, still have their children
   * searched.
   */
  public static TextView findClockView(View root) {
    String resName = getResourceName(root);
    String simple = root.getClass().getSimpleName().toLowerCase(Locale.ROOT);
    if (root instanceof TextView
        && root.getVisibility() == View.VISIBLE
        && (resName.contains("clock") || simple.contains("clock"))) {
      return (TextView) root;
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int index = 0; index < group.getChildCount(); index++) {
        TextView found = findClockView(group.getChildAt(index));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Finds the battery meter by name. On SDK 36 and above, the first visible sibling whose class
   * name contains "Compose" is returned instead when one exists; otherwise the named view is
   * returned.
   */
  public static View findBatteryView(View root) {
    View battery = findViewByKeywords(root, "battery_meter", "batterymeterview");
    if (battery == null) {
      return null;
    }
    if (Build.VERSION.SDK_INT >= 36 && battery.getParent() instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) battery.getParent();
      for (int index = 0; index < parent.getChildCount(); index++) {
        View child = parent.getChildAt(index);
        if (child != battery
            && child.getVisibility() == View.VISIBLE
            && child.getClass().getName().contains("Compose")) {
          return child;
        }
      }
    }
    return battery;
  }

  // Finds the touch-intercept layout that directly hosts a RecyclerView
  public static ViewGroup findRecyclerHost(View view) {
    // Matches exact fully qualified class names, so subclasses are not found. The first match in
    // pre-order wins, and a branch that isn't a ViewGroup ends with null.
    if (!(view instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) view;
    if (view.getClass().getName().equals("com.android.systemui.statusbar.phone.TouchInterceptFrameLayout")) {
      for (int index = 0; index < group.getChildCount(); index++) {
        if (group.getChildAt(index).getClass().getName().equals("androidx.recyclerview.widget.RecyclerView")) {
          return group;
        }
      }
    }
    for (int index = 0; index < group.getChildCount(); index++) {
      ViewGroup found = findRecyclerHost(group.getChildAt(index));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * True when some status bar icon view under this view is drawn. Every view on the path must be
   * VISIBLE with alpha at least 0.01, and the icon itself needs positive width and scaleX above
   * 0.01. A matching icon that fails these checks returns false without searching below it.
   */
  public static boolean hasVisibleIcon(View view) {
    if (view.getVisibility() != View.VISIBLE || view.getAlpha() < 0.01f) {
      return false;
    }
    String name = view.getClass().getName();
    if (name.contains("StatusBarIconView")) {
      return view.getWidth() > 0 && view.getScaleX() > 0.01f;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        if (hasVisibleIcon(group.getChildAt(index))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns "" for views without an id and for ids whose entry lookup throws, so callers can call
   * contains on the result without null checks.
   */
  public static String getResourceName(View view) {
    try {
      if (view.getId() == View.NO_ID) {
        return "";
      }
      return view.getResources().getResourceEntryName(view.getId()).toLowerCase(Locale.ROOT);
    } catch (Exception exception) {
      return "";
    }
  }

  /**
   * Walks from start up through its superclasses and returns the first declared field with that
   * name, made accessible, so private fields are found too. Throws NoSuchFieldException once the
   * chain runs out.
   */
  public static Field findFieldInHierarchy(Class<?> start, String name) throws NoSuchFieldException {
    Class<?> current = start;
    while (current != null) {
      try {
        Field field = current.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException ignored) {
        current = current.getSuperclass();
      }
    }
    throw new NoSuchFieldException(name);
  }

  /**
   * Strict check: the walk starts at the view's parent, so a view is never its own descendant; it
   * stops when a parent is null.
   */
  public static boolean isDescendant(View ancestor, View view) {
    for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
      if (parent == ancestor) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds getLeft of the view and of each intermediate parent up to, but not including, ancestor,
   * giving the layout x inside ancestor without translations or scroll. Example: left 10 inside a
   * group at left 40 gives 50. Returns Integer.MIN_VALUE if ancestor isn't on the chain, and every
   * caller checks for it.
   */
  public static int sumLeftOffset(View view, View ancestor) {
    int offset = 0;
    View current = view;
    while (current != ancestor) {
      offset += current.getLeft();
      if (!(current.getParent() instanceof View)) {
        return Integer.MIN_VALUE;
      }
      current = (View) current.getParent();
    }
    return offset;
  }

  /**
   * Returns {minLeft, maxRight} of the visible leaf views, relative to this view's left edge. If
   * no leaf with positive width is found, the full span {0, width} is returned instead.
   */
  public static int[] getExtent(View view) {
    int[] extent = new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE};
    collectExtent(view, 0, extent);
    if (extent[0] == Integer.MAX_VALUE) {
      return new int[] {0, view.getWidth()};
    }
    return extent;
  }

  /**
   * Recurses through visible children with positive width, adding each child's left to the offset;
   * only leaves (non-groups or empty groups) widen the extent. Example: leaves at left 4 width 10
   * and left 20 width 8 give {4, 28}. Translation and scale are not counted.
   */
  public static void collectExtent(View view, int offset, int[] extent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        View child = group.getChildAt(index);
        if (child.getWidth() > 0) {
          collectExtent(child, offset + child.getLeft(), extent);
        }
      }
    } else if (view.getWidth() > 0) {
      extent[0] = Math.min(extent[0], offset);
      extent[1] = Math.max(extent[1], offset + view.getWidth());
    }
  }

  /**
   * Builds a lower-cased text from the class name, resource entry name and content description
   * (the word "null" when there is none), plus the getSlot result when the view has a public
   * no-arg getSlot; reflection failures are ignored. The first rule that matches wins, so order
   * matters: "airplane_mode" returns airplane before the modes rule can catch "mode". The result
   * is appended to "right_" to form the setting key in layoutRightIcons.
   */
  public static String classifyIcon(View view) {
    String name = (view.getClass().getName()
            + " "
            + getResourceName(view)
            + " "
            + view.getContentDescription())
        .toLowerCase(Locale.ROOT);
    try {
      Method method = view.getClass().getMethod("getSlot");
      Object slot = method.invoke(view);
      if (slot != null) {
        name = name + " " + slot.toString().toLowerCase(Locale.ROOT);
      }
    } catch (Throwable ignored) {
    }
    if (name.contains("ims") || name.contains("volte") || name.contains("vowifi") || name.contains("hdvoice")) return "ims";
    if (name.contains("wifi") || name.contains("wi-fi")) return "wifi";
    if (name.contains("mobile") || name.contains("signal") || name.contains("cellular")) return "mobile";
    if (name.contains("airplane") || name.contains("flight")) return "airplane";
    if (name.contains("bluetooth")) return "bluetooth";
    if (name.contains("alarm")) return "alarm";
    if (name.contains("volume") || name.contains("vibrate") || name.contains("ringer") || name.contains("mute")) return "volume";
    if (name.contains("nfc")) return "nfc";
    if (name.contains("data_saver") || name.contains("datasaver")) return "data_saver";
    if (name.contains("location") || name.contains("gps")) return "location";
    if (name.contains("mode") || name.contains("routine")) return "modes";
    if (name.contains("device_care") || name.contains("performance_profile")) return "device_care";
    if (name.contains("hotspot") || name.contains("tether")) return "hotspot";
    if (name.contains("vpn")) return "vpn";
    return "other";
  }

  /**
   * Gathers the top-level icon entries under group. A child whose lower-cased simple class name or
   * resource name looks like an icon is added whole; any other ViewGroup is searched further, so
   * wrappers are flattened until icon views are reached.
   */
  public static void collectIconViews(ViewGroup group, View battery, ArrayList<View> icons) {
    for (int index = 0; index < group.getChildCount(); index++) {
      View child = group.getChildAt(index);
      if (child.getVisibility() != View.VISIBLE || child.getWidth() <= 0) continue;
      // The battery is kept even when faded, because updateBatteryOverlay sets its alpha to 0
      // while the overlay draws it.
      boolean known = child == battery || !(child.getAlpha() <= 0.01f);
      if (!known) continue;
      String className = child.getClass().getSimpleName().toLowerCase(Locale.ROOT);
      String resourceName = getResourceName(child);
      if (child == battery
          || className.contains("statusbariconview")
          || className.contains("statusbarwifiview")
          || className.contains("statusbarmobileview")
          || className.contains("modernstatusbar")
          || className.contains("compose")
          || resourceName.contains("wifi")
          || resourceName.contains("mobile")) {
        icons.add(child);
      } else if (child instanceof ViewGroup) {
        collectIconViews((ViewGroup) child, battery, icons);
      }
    }
  }

  /**
   * Once text is laid out, (top + bottom) / 2 of the first line is that line's vertical midpoint
   * in view coordinates: top 4 and bottom 30 give 17. Before layout it falls back to half the view
   * height.
   */
  public static float halfTextHeight(TextView textView) {
    int height;
    if (textView.getLayout() != null && textView.getLayout().getLineCount() != 0) {
      Rect bounds = new Rect();
      textView.getLineBounds(0, bounds);
      height = bounds.top + bounds.bottom;
    } else {
      height = textView.getHeight();
    }
    return height / 2f;
  }

  /**
   * Converts centerY, a y inside child, into parent coordinates by adding each level's top and
   * translationY minus its parent's scroll. It then returns the translationY that puts that point
   * at parent's vertical middle plus offset; the child's current translation is taken back out so
   * the result replaces it. Example: direct child with top 10 and height 20, parent height 48,
   * offset -4: 20 maps to 20, and the result is 24 - 4 - 20 = 0. If parent isn't an ancestor, the
   * current translationY is returned unchanged.
   */
  public static float computeOffsetY(View parent, View child, float offset, float centerY) {
    View current = child;
    while (current != parent) {
      ViewParent currentParent = current.getParent();
      if (!(currentParent instanceof View)) {
        return child.getTranslationY();
      }
      centerY += current.getTop() + current.getTranslationY() - ((View) currentParent).getScrollY();
      current = (View) currentParent;
    }
    float base = centerY - child.getTranslationY();
    return parent.getHeight() / 2f + offset - base;
  }

  /**
   * Centers the child's whole box rather than its text line.
   */
  public static float computeTranslationY(View parent, View child, float offset) {
    return computeOffsetY(parent, child, offset, child.getHeight() / 2f);
  }

  /**
   * Compares screen-space centers, child's including its vertical scale and reference's unscaled,
   * and shifts target by the difference. Differences up to 1.5 px are ignored, so rounding alone
   * doesn't move target on every call.
   */
  public static void alignVertically(View reference, View target, View child) {
    int[] childLocation = new int[2];
    int[] referenceLocation = new int[2];
    child.getLocationOnScreen(childLocation);
    reference.getLocationOnScreen(referenceLocation);
    float childCenter =
        childLocation[1] + child.getHeight() * child.getScaleY() / 2f;
    float referenceCenter = referenceLocation[1] + reference.getHeight() / 2f;
    float delta = referenceCenter - childCenter;
    if (Math.abs(delta) > 1.5f) {
      target.setTranslationY(target.getTranslationY() + delta);
    }
  }

  /**
   * Turns off child and padding clipping on each ViewGroup parent from view's parent up to and
   * including ancestor, so translated views stay drawn outside their original bounds. If ancestor
   * isn't on the chain, it continues to the top of the tree.
   */
  public static void disableClipUpTo(View view, View ancestor) {
    for (ViewParent parent = view.getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
      ViewGroup group = (ViewGroup) parent;
      group.setClipChildren(false);
      group.setClipToPadding(false);
      if (group == ancestor) {
        break;
      }
    }
  }

  /**
   * The bottom_inset setting in px; every row translation subtracts it, which lifts both rows
   * together.
   */
  public int bottomInsetPx(View topLeft) {
    return dpToPx(topLeft.getContext(), StatusTextFormatter.getIntSetting(settings, "bottom_inset", 0, 0, 12));
  }

  /**
   * One-time setup for the left side: places the clock and notification icons as two rows and
   * registers the listeners that keep them there. It returns without marking the container when
   * the container is detached, already wired or not measured, so a later call can try again.
   */
  public void attachLeftLayout(View topLeft) {
    if (!topLeft.isAttachedToWindow()
        || !leftLaidOut.isEmpty() && leftLaidOut.containsKey(topLeft)
        || topLeft.getWidth() <= 0
        || topLeft.getHeight() <= 0) {
      return;
    }
    TextView clock = findClockView(topLeft);
    // Prefers a visible, measured icon container, then visible area-style names, and last any
    // container with the name regardless of visibility.
    View iconContainer = findVisibleViewByKeywords(topLeft, "notificationiconcontainer");
    if (iconContainer == null) {
      iconContainer = findVisibleViewByKeywords(topLeft, "notification_icon_area", "start_side_notif");
    }
    View icons = iconContainer == null ? findViewByKeywords(topLeft, "notificationiconcontainer") : iconContainer;
    // Both views are required and must differ, since each row gets its own translation.
    if (clock == null || icons == null || icons == clock) {
      if (topLeft.getWidth() > 0) {
        Log.w(TAG, "Left layout: native clock or icons missing");
      }
      return;
    }
    // Offset of each row from the middle: row_gap halved with integer division, plus 8 dp.
    // Example: row_gap 6 gives 3 + 8 = 11 dp, which is 22 px at density 2.
    int gap =
        dpToPx(
            topLeft.getContext(),
            StatusTextFormatter.getIntSetting(settings, "row_gap", 0, 0, 16) / 2 + 8);
    int inset = bottomInsetPx(topLeft);
    // left_reverse swaps the rows: with dir 1 the clock moves up by gap and the icons down; with
    // -1 it is the other way round.
    int dir = StatusTextFormatter.isSettingEnabled(settings, "left_reverse") ? -1 : 1;
    disableClipUpTo(clock, topLeft);
    disableClipUpTo(icons, topLeft);
    float clockY;
    // When no notification icon is drawn, the clock's text line is centered on the bar instead of
    // sitting in the upper row.
    if (hasVisibleIcon(icons)) {
      clockY = computeTranslationY(topLeft, clock, -dir * gap - inset);
    } else {
      clockY = computeOffsetY(topLeft, clock, -inset, halfTextHeight(clock));
    }
    clock.setTranslationY(clockY);
    icons.setTranslationY(computeTranslationY(topLeft, icons, dir * gap - inset));
    // Stored before any listener is added, so layoutNotificationIcons can already find this
    // container and clock.
    groupPairs.put(icons, new View[] {topLeft, clock});
    icons.setAlpha(1.0f);
    topLeft.getViewTreeObserver()
        .addOnPreDrawListener(new StatusBarAlignListener(this, topLeft, clock, icons, dir, gap, inset));
    applyIconClipWidth(icons, topLeft, clock, false);
    clock.addTextChangedListener(new SettingsTextWatcher(this, clock));
    // One-element holder, starting at null, shared with the pre-draw text listener.
    CharSequence[] lastText = new CharSequence[] {null};
    clock.getViewTreeObserver().addOnPreDrawListener(new PreDrawTextListener(this, clock, lastText));
    // The same task goes to the attach listener; its first run is posted to the main handler
    // instead of running inside this call.
    ClockTextUpdater clockTask = new ClockTextUpdater(this, clock);
    clockTasks.add(clockTask);
    clock.addOnAttachStateChangeListener(new AttachListener(this, 1, clockTask));
    mainHandler.post(clockTask);
    leftLaidOut.put(topLeft, Boolean.TRUE);
  }

  /**
   * Parsed with Boolean.parseBoolean, so only a case-insensitive "true" counts; any other stored
   * string reads as false, and a missing key uses defaultValue.
   */
  public boolean getBooleanSetting(String key, boolean defaultValue) {
    return Boolean.parseBoolean(settings.getOrDefault(key, Boolean.toString(defaultValue)));
  }

  /**
   * Wires the right side: finds the system icons area and battery, then picks one of two setups
   * depending on whether one contains the other. Returns false without marking anything when
   * either view is missing, both are the same view, or the battery has no ViewGroup parent; an
   * exception during wiring is logged and also returns false.
   */
  public boolean attachRightLayout(View topRight) {
    View iconsArea = findViewByKeywords(topRight, "statusicons");
    if (iconsArea == null) {
      iconsArea = findViewByKeywords(topRight, "system_icons");
    }
    View battery = findBatteryView(topRight);
    if (iconsArea == null
        || battery == null
        || iconsArea == battery
        || !(battery.getParent() instanceof ViewGroup)) {
      return false;
    }
    // Nested case: one view contains the other, so only the area gets a layout-change listener,
    // and the battery is placed as one of its entries.
    if (isDescendant(iconsArea, battery) || isDescendant(battery, iconsArea)) {
      try {
        int gap =
            dpToPx(
                topRight.getContext(),
                StatusTextFormatter.getIntSetting(settings, "row_gap", 0, 0, 16) / 2 + 8);
        int dir = StatusTextFormatter.isSettingEnabled(settings, "right_reverse") ? -1 : 1;
        iconsArea.setClipToOutline(false);
        if (iconsArea instanceof ViewGroup) {
          ((ViewGroup) iconsArea).setClipChildren(false);
          ((ViewGroup) iconsArea).setClipToPadding(false);
        }
        disableClipUpTo(iconsArea, topRight);
        RightIconsLayoutListener areaListener =
            new RightIconsLayoutListener(this, topRight, iconsArea, battery, gap, dir);
        iconsArea.addOnLayoutChangeListener(areaListener);
        if (iconsArea instanceof ViewGroup) {
          iconsArea
              .getViewTreeObserver()
              .addOnPreDrawListener(
                  new PreDrawTripleListener(this, topRight, (ViewGroup) iconsArea, battery, gap, dir, 0));
        }
        // Lays out once right away instead of waiting for the first listener callback.
        if (iconsArea instanceof ViewGroup) {
          layoutRightIcons(topRight, (ViewGroup) iconsArea, battery, gap, dir);
        }
        topRight.getViewTreeObserver()
            .addOnPreDrawListener(new PreDrawViewPairListener(this, topRight, battery, 1));
        updateBatteryOverlay(topRight, battery);
        rightLaidOut.put(topRight, new View[] {iconsArea, battery});
        return true;
      } catch (Throwable throwable) {
        Log.e(TAG, "Nested right layout failed", throwable);
        return false;
      }
    } else {
      try {
        int gap =
            dpToPx(
                topRight.getContext(),
                StatusTextFormatter.getIntSetting(settings, "row_gap", 0, 0, 16) / 2 + 8);
        int dir = StatusTextFormatter.isSettingEnabled(settings, "right_reverse") ? -1 : 1;
        disableClipUpTo(iconsArea, topRight);
        disableClipUpTo(battery, topRight);
        if (iconsArea instanceof ViewGroup) {
          ViewGroup area = (ViewGroup) iconsArea;
          area.setClipChildren(false);
          area.setClipToPadding(false);
          iconsArea.addOnLayoutChangeListener(new RightIconsLayoutListener(this, topRight, area, battery, gap, dir));
          area.getViewTreeObserver()
              .addOnPreDrawListener(new PreDrawTripleListener(this, topRight, area, battery, gap, dir, 1));
        }
        if (iconsArea instanceof ViewGroup) {
          layoutRightIcons(topRight, (ViewGroup) iconsArea, battery, gap, dir);
        }
        battery.addOnLayoutChangeListener(new LayoutSyncListener(this, topRight, battery));
        topRight.getViewTreeObserver()
            .addOnPreDrawListener(new PreDrawViewPairListener(this, topRight, battery, 0));
        updateBatteryOverlay(topRight, battery);
        rightLaidOut.put(topRight, new View[] {iconsArea, battery});
        return true;
      } catch (Throwable throwable) {
        Log.e(TAG, "Right layout failed", throwable);
        return false;
      }
    }
  }

  /**
   * Draws a resized copy of the battery meter's drawable on root's overlay when a custom size is
   * set, and hides the real view with alpha 0. At the default 24x14 dp, when battery or root is
   * hidden or detached, or when a Compose battery is wider than 64 dp, it removes any overlay and
   * restores the real view. Each write is guarded by a compare, since this runs on many frames.
   */
  public void updateBatteryOverlay(View root, View battery) {
    if (battery.getWidth() <= 0 || battery.getHeight() <= 0) {
      return;
    }
    int width = StatusTextFormatter.getIntSetting(settings, "battery_width", 24, 12, 80);
    int height = StatusTextFormatter.getIntSetting(settings, "battery_height", 14, 8, 30);
    // Any scale on the real battery is cleared; resizing is done only through the overlay.
    if (battery.getScaleX() != 1.0f) {
      battery.setScaleX(1.0f);
    }
    if (battery.getScaleY() != 1.0f) {
      battery.setScaleY(1.0f);
    }
    ReflectiveSizeDrawable drawable = batteryDrawables.get(battery);
    if (!listenersAttached.containsKey(battery)) {
      listenersAttached.put(battery, Boolean.TRUE);
      battery.addOnAttachStateChangeListener(new AttachStateListener(this, battery, root, 0));
    }
    boolean composeTooWide = battery.getClass().getName().contains("Compose") && battery.getWidth() > dpToPx(root.getContext(), 64);
    if ((width == 24 && height == 14)
        || battery.getVisibility() != View.VISIBLE
        || !battery.isAttachedToWindow()
        || !root.isAttachedToWindow()
        || composeTooWide) {
      if (battery.getAlpha() != 1.0f) {
        battery.setAlpha(1.0f);
      }
      if (drawable != null) {
        root.getOverlay().remove(drawable);
        drawable.restoreOriginal();
        batteryDrawables.remove(battery);
      }
      return;
    }
    // While the keyguard is locked, the overlay is dropped and the real battery stays at alpha 0,
    // so neither is drawn.
    KeyguardManager keyguard = (KeyguardManager) root.getContext().getSystemService("keyguard");
    if (keyguard != null && keyguard.isKeyguardLocked()) {
      if (drawable != null) {
        root.getOverlay().remove(drawable);
        drawable.restoreOriginal();
        batteryDrawables.remove(battery);
      }
      if (battery.getAlpha() != 0.0f) {
        battery.setAlpha(0.0f);
      }
      return;
    }
    // The meter is found by name again instead of using battery, because on SDK 36 battery may be
    // the Compose sibling. Its class chain is searched for the first Drawable field whose runtime
    // class name contains the expected meter drawable name.
    if (drawable == null) {
      Drawable source = null;
      View meter = findViewByKeywords(root, "battery_meter", "batterymeterview");
      if (meter != null) {
        Class<?> current = meter.getClass();
        while (current != null && source == null) {
          for (Field field : current.getDeclaredFields()) {
            if (Drawable.class.isAssignableFrom(field.getType())) {
              try {
                field.setAccessible(true);
                Object value = field.get(meter);
                if (value instanceof Drawable
                    && value.getClass().getName().contains("SamsungBatteryMeterDrawable")) {
                  source = (Drawable) value;
                  break;
                }
              } catch (Throwable ignored) {
              }
            }
          }
          current = current.getSuperclass();
        }
      }
      ReflectiveSizeDrawable created = null;
      // The wrapper needs int fields intrinsicWidth and intrinsicHeight somewhere in the
      // drawable's class chain. Without the drawable or those fields, nothing is added and the
      // method returns.
      try {
        if (source != null && source.getClass().getName().contains("SamsungBatteryMeterDrawable")) {
          Field widthField = findFieldInHierarchy(source.getClass(), "intrinsicWidth");
          Field heightField = findFieldInHierarchy(source.getClass(), "intrinsicHeight");
          if (widthField.getType() == Integer.TYPE && heightField.getType() == Integer.TYPE) {
            created = new ReflectiveSizeDrawable(source, widthField, heightField);
          }
        }
      } catch (Throwable ignored) {
      }
      if (created == null) {
        return;
      }
      drawable = created;
      batteryDrawables.put(battery, drawable);
      root.getOverlay().add(drawable);
    }
    // Overlay alpha mirrors root's alpha times the alpha of every ancestor between the battery and
    // root, and any non-visible ancestor forces 0. Example: 1.0 × 0.5 × 0.8 is 0.4, which becomes
    // 102 of 255. The battery's own alpha is left out because this method sets it to 0.
    float alpha = root.getAlpha();
    View current = battery.getParent() instanceof View ? (View) battery.getParent() : null;
    while (current != null && current != root) {
      if (current.getVisibility() != View.VISIBLE) {
        alpha = 0.0f;
        break;
      }
      alpha *= current.getAlpha();
      current = current.getParent() instanceof View ? (View) current.getParent() : null;
    }
    // The overlay is also hidden when root isn't shown, when OverlayCoordinator.anySuspended is
    // set, or when a clock exists but isn't visible.
    float overlayAlpha = root.isShown() && !OverlayCoordinator.anySuspended ? alpha : 0.0f;
    TextView clock = findClockView(root);
    if (clock != null && clock.getVisibility() != View.VISIBLE) {
      overlayAlpha = 0.0f;
    }
    int alphaValue = Math.round(overlayAlpha * 255.0f);
    // Tinted with the clock's text color so it follows the bar's colors; -1 (opaque white) is used
    // when there is no clock.
    int color = clock == null ? -1 : clock.getCurrentTextColor();
    if (drawable.alpha != Math.max(0, Math.min(255, alphaValue)) || drawable.tintColor != color) {
      drawable.alpha = Math.max(0, Math.min(255, alphaValue));
      drawable.tintColor = color;
      drawable.invalidateSelf();
    }
    // Bounds are right-aligned to the battery's right edge and centered on it, in root
    // coordinates. The height is split as floor(h/2) above and ceil(h/2) below, so odd heights
    // keep their size: 39 px gives 19 above and 20 below.
    int[] batteryPosition = new int[2];
    int[] rootPosition = new int[2];
    battery.getLocationOnScreen(batteryPosition);
    root.getLocationOnScreen(rootPosition);
    int widthPx = dpToPx(root.getContext(), width);
    int heightPx = dpToPx(root.getContext(), height);
    int right = batteryPosition[0] - rootPosition[0] + battery.getWidth();
    int centerY = batteryPosition[1] - rootPosition[1] + battery.getHeight() / 2;
    Rect bounds = drawable.getBounds();
    if (bounds.left != right - widthPx
        || bounds.top != centerY - heightPx / 2
        || bounds.right != right
        || bounds.bottom != centerY + (heightPx + 1) / 2) {
      drawable.setBounds(
          right - widthPx,
          centerY - heightPx / 2,
          right,
          centerY + (heightPx + 1) / 2);
    }
    // An extra invalidate happens only when at least 1000 ms of uptime have passed since the one
    // recorded in frameTime.
    long now = SystemClock.uptimeMillis();
    if (now - drawable.frameTime >= 1000L) {
      drawable.frameTime = now;
      drawable.invalidateSelf();
    }
    // The real battery stays laid out and keeps its space, but is drawn invisible while the
    // overlay shows.
    if (battery.getAlpha() != 0.0f) {
      battery.setAlpha(0.0f);
    }
  }

  /**
   * Scales each visible notification icon to icon_size dp around its left-center pivot, then packs
   * the icons left to right with icon_gap dp between them using translationX, leaving layout
   * positions alone. The first visible icon anchors the row at its current drawn x. Example:
   * icon_size 14 and icon_gap 2 at density 2 give 28 px icons every 32 px, and an icon 56 px wide
   * is scaled to 0.5.
   */
  public void layoutNotificationIcons(ViewGroup icons) {
    int visibleSize =
        StatusTextFormatter.getIntSetting(
            settings,
            "icon_size",
            14,
            8,
            40);
    int padding =
        StatusTextFormatter.getIntSetting(settings, "icon_gap", 2, 0, 32);
    float visiblePx = dpToPx(icons.getContext(), visibleSize);
    float pad = dpToPx(icons.getContext(), padding);
    float slot = Float.NaN;
    for (int index = 0; index < icons.getChildCount(); index++) {
      View child = icons.getChildAt(index);
      if (child.getVisibility() != View.VISIBLE || child.getWidth() <= 0) {
        continue;
      }
      float scale = visiblePx / child.getWidth();
      child.setPivotX(0.0f);
      child.setPivotY(child.getHeight() / 2f);
      if (Math.abs(child.getScaleX() - scale) > 0.001f) {
        child.setScaleX(scale);
      }
      if (Math.abs(child.getScaleY() - scale) > 0.001f) {
        child.setScaleY(scale);
      }
      // An icon whose notification extras contain android.mediaSession is centered on the whole
      // top-left container minus the bottom inset instead of following its row; once it stops
      // matching, its translationY is cleared.
      boolean mediaIcon = false;
      try {
        Object notification = findFieldInHierarchy(child.getClass(), "mNotification").get(child);
        if (notification instanceof StatusBarNotification
            && ((StatusBarNotification) notification).getNotification().extras != null
            && ((StatusBarNotification) notification).getNotification().extras.containsKey("android.mediaSession")) {
          mediaIcon = true;
        }
      } catch (Throwable ignored) {
      }
      if (mediaIcon) {
        View[] groups = groupPairs.get(icons);
        if (groups != null && groups[0].getHeight() > 0) {
          child.setTranslationY(computeTranslationY(groups[0], child, -bottomInsetPx(groups[0])));
        }
        mediaSessionIcons.put(child, Boolean.TRUE);
      } else if (mediaSessionIcons.remove(child) != null) {
        child.setTranslationY(0.0f);
      }
      // The anchor is the first icon's drawn left edge; each later icon is moved only when it is
      // more than 0.5 px away from its slot.
      if (Float.isNaN(slot)) {
        slot = child.getLeft() + child.getTranslationX();
      } else if (Math.abs(child.getTranslationX() - (slot - child.getLeft())) > 0.5f) {
        child.setTranslationX(slot - child.getLeft());
      }
      slot += visiblePx + pad;
    }
  }

  /**
   * Puts the device to sleep on a double tap when gesture_double_tap is enabled, looking only at
   * ACTION_DOWN. A down counts as the second tap when it comes 40 to 300 ms after the previous
   * single tap: taps at 1000 and 1200 ms qualify. goToSleep is called through reflection; a
   * failure is logged and returns false.
   */
  public boolean handleDoubleTap(View source, MotionEvent event) {
    if (!StatusTextFormatter.isSettingEnabled(settings, "gesture_double_tap") || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
      return false;
    }
    // An event with the same down time as the last one handled is ignored, so one touch can't
    // count as both taps.
    if (lastDownTime == event.getDownTime()) {
      return false;
    }
    lastDownTime = event.getDownTime();
    long now = SystemClock.uptimeMillis();
    boolean doubleTap = now - lastTapTime >= 40L && now - lastTapTime <= 300L;
    // After a double tap the time resets to 0, so a third tap starts a new pair instead of
    // completing another one.
    lastTapTime = doubleTap ? 0L : now;
    if (!doubleTap) {
      return false;
    }
    try {
      PowerManager power = (PowerManager) source.getContext().getSystemService("power");
      PowerManager.class.getMethod("goToSleep", Long.TYPE).invoke(power, now);
      return true;
    } catch (Throwable throwable) {
      Log.w(TAG, "Double tap sleep unavailable", throwable);
      return false;
    }
  }

  // Splits the right-side icons into two rows by their per-icon setting and positions them
  public void layoutRightIcons(View root, ViewGroup iconsArea, View battery, int gap, int dir) {
    // The overlay is updated first, because batteryDrawables then decides whether the battery's
    // width comes from the battery_width setting or from the real view.
    updateBatteryOverlay(root, battery);
    // right_indicator_size is a percentage: 150 gives a scale of 1.5.
    float scale = StatusTextFormatter.getIntSetting(settings, "right_indicator_size", 100, 50, 200) / 100.0f;
    boolean overlaid = batteryDrawables.containsKey(battery);
    int batteryWidth;
    if (overlaid) {
      batteryWidth = dpToPx(root.getContext(), StatusTextFormatter.getIntSetting(settings, "battery_width", 24, 12, 80));
    } else {
      batteryWidth = Math.max(1, battery.getWidth());
    }
    ArrayList<View> icons = new ArrayList<>();
    collectIconViews(iconsArea, battery, icons);
    // Fallback when no child looks like an icon: every visible, measured child of the area is
    // taken directly, and the battery is kept even when faded.
    if (icons.isEmpty()) {
      for (int index = 0; index < iconsArea.getChildCount(); index++) {
        View child = iconsArea.getChildAt(index);
        if (child.getVisibility() == View.VISIBLE
            && child.getWidth() > 0
            && (child == battery || child.getAlpha() > 0.01f)) {
          icons.add(child);
        }
      }
    }
    // The entry holding the battery is laid out last
    View batteryEntry = null;
    // The entry that is or contains the battery moves to the end of the list, so it is placed last
    // and ends nearest the right edge.
    for (View icon : icons) {
      if (icon == battery || isDescendant(icon, battery)) {
        batteryEntry = icon;
        break;
      }
    }
    if (batteryEntry != null) {
      icons.remove(batteryEntry);
      icons.add(batteryEntry);
    }
    // Right edge of both rows in iconsArea coordinates. By default it is the area's inner right
    // edge; when the battery is visible and both offsets resolve, it is the right end of the
    // battery's drawn content instead.
    int end = iconsArea.getWidth() - iconsArea.getPaddingRight();
    if (battery.getVisibility() == View.VISIBLE) {
      int batteryLeft = sumLeftOffset(battery, root);
      int areaLeft = sumLeftOffset(iconsArea, root);
      if (batteryLeft != Integer.MIN_VALUE && areaLeft != Integer.MIN_VALUE) {
        end = getExtent(battery)[1] + (batteryLeft - areaLeft);
      }
    }
    // First pass: measures each entry's width (scaled for icons, overlay width for an overlaid
    // battery) and adds it to the on row or the off row by its right_<kind> setting. The battery
    // defaults to on and other icons to off.
    int offRowWidth = 0;
    int onRowWidth = 0;
    for (View icon : icons) {
      int[] extent = getExtent(icon);
      int iconWidth = Math.max(1, extent[1] - extent[0]);
      boolean isBattery = icon == battery || isDescendant(icon, battery);
      if (isBattery && overlaid) {
        iconWidth = batteryWidth;
      } else if (!isBattery) {
        if (scale == 1.0f) {
          if (scaledViews.remove(icon) != null) {
            icon.setScaleX(1.0f);
            icon.setScaleY(1.0f);
          }
        } else {
          icon.setPivotX(0.0f);
          icon.setPivotY(icon.getHeight() / 2.0f);
          // Icons already collapsed to a scale near zero are left alone rather than enlarged.
          if (icon.getScaleX() > 0.01f && Math.abs(icon.getScaleX() - scale) > 0.001f) {
            icon.setScaleX(scale);
          }
          if (icon.getScaleY() > 0.01f && Math.abs(icon.getScaleY() - scale) > 0.001f) {
            icon.setScaleY(scale);
          }
          scaledViews.put(icon, Boolean.TRUE);
        }
        iconWidth = Math.max(1, Math.round(iconWidth * scale));
      }
      String kind = isBattery ? "battery" : classifyIcon(icon);
      if (getBooleanSetting("right_".concat(kind), isBattery)) {
        onRowWidth += iconWidth;
      } else {
        offRowWidth += iconWidth;
      }
    }
    // A battery outside every collected entry still takes room in its row, even though it is moved
    // separately at the end.
    if (batteryEntry == null && battery.getVisibility() == View.VISIBLE) {
      if (getBooleanSetting("right_battery", true)) {
        onRowWidth += batteryWidth;
      } else {
        offRowWidth += batteryWidth;
      }
    }
    // When either row is empty, every entry is centered vertically on root instead of being split
    // into two rows.
    boolean singleRow = offRowWidth == 0 || onRowWidth == 0;
    int spacing = dpToPx(root.getContext(), 8);
    // True when any non-battery entry shares the battery's row; that row then gains 8 dp of width,
    // which is inserted just before the battery.
    boolean batteryOn = getBooleanSetting("right_battery", true);
    boolean batteryRowShared = false;
    for (View icon : icons) {
      if (icon != batteryEntry && getBooleanSetting("right_".concat(classifyIcon(icon)), false) == batteryOn) {
        batteryRowShared = true;
      }
    }
    if (batteryRowShared) {
      if (batteryOn) {
        onRowWidth += spacing;
      } else {
        offRowWidth += spacing;
      }
    }
    // Rows are right-aligned: each cursor starts at end minus the row's total width. Example: end
    // 300 and on-row widths 40 and 60 place the entries at 200 and 240.
    int offX = end - offRowWidth;
    int onX = end - onRowWidth;
    for (View icon : icons) {
      int left = sumLeftOffset(icon, iconsArea);
      if (left == Integer.MIN_VALUE) {
        continue;
      }
      int[] extent = getExtent(icon);
      int iconWidth = Math.max(1, extent[1] - extent[0]);
      boolean isBattery = icon == battery || isDescendant(icon, battery);
      int slotWidth;
      if (isBattery && overlaid) {
        slotWidth = batteryWidth;
      } else if (isBattery) {
        slotWidth = iconWidth;
      } else {
        slotWidth = Math.max(1, Math.round(iconWidth * scale));
      }
      boolean on = getBooleanSetting("right_".concat(isBattery ? "battery" : classifyIcon(icon)), isBattery);
      if (isBattery && batteryRowShared) {
        if (on) {
          onX += spacing;
        } else {
          offX += spacing;
        }
      }
      // translationX that moves the entry's drawn left edge to the row cursor: it subtracts the
      // layout left and the content inset (scaled for icons, whose pivot is at x 0). For an
      // overlaid battery it adds the extra overlay width, so the battery's right edge, where the
      // overlay is anchored, lands at the slot's end.
      float x = (on ? onX : offX) - left - extent[0] * (isBattery ? 1.0f : scale) + (isBattery ? slotWidth - iconWidth : 0);
      float y;
      if (singleRow) {
        y = computeTranslationY(root, icon, -bottomInsetPx(root));
      } else {
        // In two-row mode y is a fixed offset, not centered: on entries move by dir × gap and off
        // entries by the opposite, both lifted by the inset. Example: gap 22, inset 0, dir 1 gives
        // +22 and -22.
        y = (on ? 1 : -1) * dir * gap - bottomInsetPx(root);
      }
      if (icon.getTranslationX() != x) {
        icon.setTranslationX(x);
      }
      if (icon.getTranslationY() != y) {
        icon.setTranslationY(y);
      }
      if (on) {
        onX += slotWidth;
      } else {
        offX += slotWidth;
      }
    }
    // A separate battery only gets a vertical move; its x stays where layout put it, which is
    // where end was measured from.
    if (batteryEntry == null && battery.getVisibility() == View.VISIBLE) {
      float y;
      if (singleRow) {
        y = computeTranslationY(root, battery, -bottomInsetPx(root));
      } else {
        y = (batteryOn ? 1 : -1) * dir * gap - bottomInsetPx(root);
      }
      if (battery.getTranslationY() != y) {
        battery.setTranslationY(y);
      }
    }
  }

  /**
   * Aligns the notification icon container's left edge with the clock through translationX, and
   * widens its usable width with reflective calls on the container so more icons fit in the row.
   * Returns early when either offset can't be computed or topLeft isn't measured.
   */
  public void applyIconClipWidth(View notificationIcons, View topLeft, View clock, boolean force) {
    int clockLeft = sumLeftOffset(clock, topLeft);
    int containerLeft = sumLeftOffset(notificationIcons, topLeft);
    if (clockLeft == Integer.MIN_VALUE
        || containerLeft == Integer.MIN_VALUE
        || topLeft.getWidth() <= 0) {
      return;
    }
    View status =
        findViewByKeywords(topLeft, "statusicons", "system_icons");
    // Usable space ends at the system icons area when it starts to the right of the clock;
    // otherwise it ends at topLeft's right edge.
    int limit = status == null ? Integer.MIN_VALUE : sumLeftOffset(status, topLeft);
    if (limit <= clockLeft) {
      limit = topLeft.getWidth();
    }
    int margin = dpToPx(topLeft.getContext(), 12);
    int available = limit - clockLeft - margin;
    // The target is at least the container's current width and at least 3/5 of topLeft; otherwise
    // it is the space to the limit minus a 12 dp margin, capped at 2/3 of topLeft, and it never
    // passes topLeft's right edge. Example: width 1000, clock at 20, limit 700, margin 33:
    // min(647, 666) is 647, max(600, 647) is 647, and the container's 400 and the 980 cap leave
    // 647.
    int target = Math.min(topLeft.getWidth() - clockLeft, Math.max(notificationIcons.getWidth(), Math.max(topLeft.getWidth() * 3 / 5, Math.min(available, topLeft.getWidth() * 2 / 3))));
    if (target <= 0) {
      return;
    }
    float deltaX = clockLeft - containerLeft;
    if (notificationIcons.getTranslationX() != deltaX) {
      notificationIcons.setTranslationX(deltaX);
    }
    // Child count, or 12 when the container isn't a ViewGroup; a change in it makes the reflective
    // writes run again.
    int attached = notificationIcons instanceof ViewGroup ? ((ViewGroup) notificationIcons).getChildCount() : 12;
    // The caches are written only after the reflective calls succeed, so a failed attempt is
    // retried on the next call.
    if (force
        || target != iconWidths.getOrDefault(notificationIcons, -1)
        || attached != iconCounts.getOrDefault(notificationIcons, -1)) {
      try {
        Class<?> owner = notificationIcons.getClass();
        Class<?> current = owner;
        while (current != null) {
          try {
            // notif_count 0 means the cap becomes the larger of 12 and the current child count;
            // any other value is used as it is.
            Field maxIcons = current.getDeclaredField("mMaxStaticIcons");
            int limitValue = StatusTextFormatter.getIntSetting(settings, "notif_count", 0, 0, 100);
            maxIcons.setAccessible(true);
            maxIcons.setInt(notificationIcons, limitValue == 0 ? Math.max(12, attached) : limitValue);
            break;
          } catch (NoSuchFieldException ignored) {
            current = current.getSuperclass();
          }
        }
        // setActualLayoutWidth must exist, or the throw skips the cache update. The padding
        // setters are optional.
        owner.getMethod("setActualLayoutWidth", Integer.TYPE).invoke(notificationIcons, target);
        try {
          owner.getMethod("setActualPaddingStart", Float.TYPE).invoke(notificationIcons, 0.0f);
          owner.getMethod("setActualPaddingEnd", Float.TYPE).invoke(notificationIcons, 0.0f);
        } catch (NoSuchMethodException ignored) {
        }
        if (notificationIcons instanceof ViewGroup) {
          ((ViewGroup) notificationIcons).setClipChildren(false);
          ((ViewGroup) notificationIcons).setClipToPadding(false);
        }
        iconWidths.put(notificationIcons, target);
        iconCounts.put(notificationIcons, attached);
      } catch (Throwable throwable) {
      }
    }
  }

  /**
   * Rebuilds the clock text from settings: an optional time and an optional date joined by a
   * zero-width space, each with its own size span and bold option. The text is then written with
   * the stored typeface at weight 400. clock_mode defaults to custom when a format key exists, and
   * to on otherwise.
   */
  public void updateClockText(TextView clock) {
    Map<String, String> values = settings;
    String mode = values.getOrDefault("clock_mode", values.containsKey("format") ? "custom" : "on");
    Calendar calendar = Calendar.getInstance();
    Locale locale = Locale.getDefault();
    String timeText = "";
    if (!"off".equals(mode)) {
      String pattern;
      // Custom mode uses clock_custom, then format, then HH:mm; otherwise clock_12h and
      // clock_seconds choose one of four fixed patterns.
      if ("custom".equals(mode)) {
        pattern = values.getOrDefault("clock_custom", values.getOrDefault("format", "HH:mm"));
      } else {
        pattern = StatusTextFormatter.isSettingEnabled(values, "clock_12h")
            ? (StatusTextFormatter.isSettingEnabled(values, "clock_seconds") ? "hh:mm:ss a" : "hh:mm a")
            : (StatusTextFormatter.isSettingEnabled(values, "clock_seconds") ? "HH:mm:ss" : "HH:mm");
      }
      timeText = StatusTextFormatter.formatPattern(pattern, calendar, locale);
    }
    String datePosition = values.getOrDefault("date_position", "off");
    String dateText = "";
    if (!"off".equals(datePosition)) {
      String datePattern = values.getOrDefault("date_style", "EE dd/MM");
      if ("custom".equals(datePattern)) {
        datePattern = values.getOrDefault("date_custom", "EE dd/MM");
      }
      dateText = StatusTextFormatter.formatPattern(datePattern, calendar, locale);
    }
    // The zero-width space exists only when both parts are non-empty; it carries the gap span.
    String separator = timeText.isEmpty() || dateText.isEmpty() ? "" : "\u200B";
    String text;
    int timeStart;
    int dateStart;
    int dateEnd;
    int timeEnd;
    // The date comes first only when date_position is left and there is a date; every other
    // position puts the time first. Example: a 5-character time and a 9-character date give time 0
    // to 5, the separator at 5, and the date 6 to 15.
    if ("left".equals(datePosition) && !dateText.isEmpty()) {
      text = dateText + separator + timeText;
      dateStart = 0;
      dateEnd = dateText.length();
      timeStart = dateEnd + separator.length();
      timeEnd = timeStart + timeText.length();
    } else {
      text = timeText + separator + dateText;
      timeStart = 0;
      timeEnd = timeText.length();
      dateStart = timeEnd + separator.length();
      dateEnd = dateStart + dateText.length();
    }
    SpannableString content = new SpannableString(text);
    if (!separator.isEmpty()) {
      // The separator sits right after the first part, at an offset equal to that part's length;
      // the fixed-width span sets the gap to date_gap dp, rounded to px.
      int admissionOffset = "left".equals(datePosition) ? dateText.length() : timeText.length();
      float density = clock.getResources().getDisplayMetrics().density;
      int width = (int) (StatusTextFormatter.getIntSetting(values, "date_gap", 6, 0, 40) * density + 0.5f);
      content.setSpan(new FixedWidthSpan(width), admissionOffset, admissionOffset + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    if (!timeText.isEmpty()) {
      int[] span = {timeStart, Math.min(text.length(), timeEnd)};
      // Sizes use scaledDensity, so they follow the font scale: 12 at scaledDensity 3 gives 36 px.
      int size = (int) (StatusTextFormatter.getIntSetting(values, "clock_size", 12, 8, 32) * clock.getResources().getDisplayMetrics().scaledDensity + 0.5f);
      content.setSpan(new AbsoluteSizeSpan(size), span[0], span[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (StatusTextFormatter.isSettingEnabled(values, "clock_bold")) {
        // The clock's bold option uses weight 550 from its current typeface; the date's bold
        // option uses the BOLD style instead.
        content.setSpan(new TypefaceSpan(Typeface.create(clock.getTypeface(), 550, false)), span[0], span[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    if (!dateText.isEmpty()) {
      int end = Math.min(text.length(), dateEnd);
      int size = (int) (StatusTextFormatter.getIntSetting(values, "date_size", 11, 8, 32) * clock.getResources().getDisplayMetrics().scaledDensity + 0.5f);
      content.setSpan(new AbsoluteSizeSpan(size), dateStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (StatusTextFormatter.isSettingEnabled(values, "date_bold")) {
        content.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), dateStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    // The spans are built before this check, but nothing is written while the guard is set, so a
    // nested call is a no-op.
    if (reentryGuard.get()) {
      return;
    }
    reentryGuard.set(true);
    try {
      // The first-seen typeface is stored and always used as the base, so repeated updates don't
      // build on a typeface set by an earlier call. The content description gets the plain text
      // without spans.
      clock.setSingleLine(true);
      Typeface original = originalTypefaces.get(clock);
      if (original == null) {
        original = clock.getTypeface();
        originalTypefaces.put(clock, original);
      }
      clock.setTypeface(Typeface.create(original, 400, false));
      clock.setText(content);
      clock.setContentDescription(text);
    } finally {
      reentryGuard.set(false);
    }
  }
}
