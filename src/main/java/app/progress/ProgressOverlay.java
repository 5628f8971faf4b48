/*
 * Attaches ProgressView bars to windows. attachToRoot() puts a lock-screen-aware bar in a root
 * view's overlay. attachToView() first tries to place one shared bar in a separate system window,
 * and otherwise adds a bar to each view's overlay. Each attachment adds a layout listener that
 * repositions the bar, observers on the progress and status bar URIs, and an attach-state listener
 * built from the same objects. Weak maps keep one bar per host view without holding detached
 * views.
 */
package app.progress;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.common.MessageTask;
import app.tasks.HeartbeatTask;
import app.ui.DispatchTask;

import cv.nguoiquanli.notiksb.Hooks;

import java.util.Map;
import java.util.WeakHashMap;

public final class ProgressOverlay {
  public final Hooks hooks;

  public ProgressOverlay(Hooks hooks) {
    this.hooks = hooks;
  }

  /**
   * The keys are weak, so entries go once a host view is collected. The containsKey checks stop a
   * second attach to the same view.
   */
  public final WeakHashMap<View, ProgressView> windowOverlays = new WeakHashMap<>();
  public final WeakHashMap<View, ProgressView> rootOverlays = new WeakHashMap<>();
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final DispatchTask refreshTask = new DispatchTask(6, this);
  public final HeartbeatTask hideTask = new HeartbeatTask(5, this);
  public WindowManager windowManager;
  public ProgressView overlay;
  public SettingsObserver observer;
  public ViewGroup attachedGroup;
  /**
   * With fullscreen true and visibilityState not VISIBLE, attachToView() turns checkFullscreen off
   * for the bar.
   */
  public volatile int visibilityState;
  public volatile boolean fullscreen;

  /**
   * A missing key gives parseLong(null), which throws, so missing and non-numeric values both
   * return 0.
   */
  public static long getLong(Map<String, String> state, String key) {
    try {
      return Long.parseLong(state.get(key));
    } catch (Exception e) {
      return 0;
    }
  }

  public final void attachToRoot(View view) {
    View root = view.getRootView();
    // Only an attached ViewGroup root without a bar already is accepted.
    if (!(root instanceof ViewGroup)
        || !root.isAttachedToWindow()
        || rootOverlays.containsKey(root)) return;
    ViewGroup decor = (ViewGroup) root;
    // This bar is not an overlay but is lock-screen-aware, so it shows only while the keyguard is
    // locked.
    ProgressView progressView = new ProgressView(root.getContext(), false, true);
    rootOverlays.put(root, progressView);
    decor.getOverlay().add(progressView);
    MessageTask reposition = new MessageTask(decor, 5, progressView);
    root.addOnLayoutChangeListener(
        new LayoutChangeListener(2, reposition));
    // Runs once now for the current layout. Later layout changes rerun it.
    reposition.run();
    // One observer serves both URIs.
    ProgressObserver progressObserver = new ProgressObserver(handler, progressView, 0);
    root.getContext()
        .getContentResolver()
        .registerContentObserver(RuleSync.progressUri, false, progressObserver);
    root.getContext()
        .getContentResolver()
        .registerContentObserver(RuleSync.statusBarUri, false, progressObserver);
    root.addOnAttachStateChangeListener(
        new OverlayAttachListener(
            this, progressView, decor, progressObserver, decor));
  }

  public final void attachToView(View view) {
    if (!(view instanceof ViewGroup) || !view.isAttachedToWindow()) return;
    if (windowOverlays.containsKey(view)) return;
    attachedGroup = (ViewGroup) view;
    // Once a window bar exists, every later view shares it instead of getting its own.
    ProgressView progressView =
        overlay == null ? new ProgressView(view.getContext(), false, false) : overlay;
    progressView.anchorView = view;
    progressView.checkFullscreen = !fullscreen || visibilityState == View.VISIBLE;
    WindowManager windowManager =
        (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
    boolean windowOverlay = this.overlay != null;
    if (!windowOverlay && windowManager != null) {
      try {
        // Window type 2015 is the hidden secure system overlay type.
        WindowManager.LayoutParams params =
            new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (220 * view.getResources().getDisplayMetrics().density),
                2015,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        params.setTitle("Notik SB Progress");
        // This alpha applies to the whole window, so the bar draws at 70% opacity.
        params.alpha = 0.7f;
        params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        try {
          windowManager.addView(progressView, params);
        } catch (RuntimeException e) {
          // If the system rejects the first type, the window is retried as an application overlay.
          // A second failure reaches the outer catch.
          params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
          windowManager.addView(progressView, params);
        }
        // Once the view is in the window, later failures keep the window mode.
        windowOverlay = true;
        this.overlay = progressView;
        this.windowManager = windowManager;
        // The settings observer is registered only once, for all calls.
        if (observer == null) {
          observer = new SettingsObserver(this, handler, 4);
          view.getContext()
              .getContentResolver()
              .registerContentObserver(RuleSync.progressUri, false, observer);
          view.getContext()
              .getContentResolver()
              .registerContentObserver(RuleSync.statusBarUri, false, observer);
        }
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, 5_000);
      } catch (Throwable e) {
        // If the window cannot be added, windowOverlay stays false and the bar goes into the
        // view's own overlay.
        Log.w("NotikSB/progress", "Progress window unavailable", e);
      }
    }
    windowOverlays.put(view, progressView);
    if (!windowOverlay) {
      ((ViewGroup) view).getOverlay().add(progressView);
    }
    OverlayLayoutTask reposition = new OverlayLayoutTask(view, progressView, windowOverlay);
    view.addOnLayoutChangeListener(
        new LayoutChangeListener(3, reposition));
    reposition.run();
    ProgressObserver progressObserver =
        windowOverlay ? null : new ProgressObserver(handler, progressView, 1);
    if (progressObserver != null) {
      view.getContext()
          .getContentResolver()
          .registerContentObserver(RuleSync.progressUri, false, progressObserver);
      view.getContext()
          .getContentResolver()
          .registerContentObserver(RuleSync.statusBarUri, false, progressObserver);
    }
    DetachListener detachListener =
        new DetachListener(
            this, progressView, progressObserver, view, windowOverlay);
    view.addOnAttachStateChangeListener(detachListener);
    // An initial refresh sets visibility before any change notification arrives.
    progressView.refresh();
  }
}
