/*
 * Runs one of five small UI actions (kinds 4 to 8) on a single target object, chosen by an integer
 * kind fixed at construction, so one Runnable type can be posted to views and handlers for many
 * purposes. Each case casts the target to the type it expects and acts on it.
 */
package app.ui;

import app.progress.ProgressManager;
import app.progress.ProgressOverlay;
import app.progress.ProgressView;
import app.progress.SpeedOverlayView;
import app.progress.StatusBarLayoutManager;
import app.progress.StatusTextFormatter;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

/** Runnable whose action on the target is chosen by its kind. */
public final class DispatchTask implements Runnable {
    /**
     * Selects the switch case in run(); any value outside 4 to 8 does nothing.
     */
    public final int kind;
    /**
     * Cast to a different type in each case, so pairing a kind with the wrong target throws
     * ClassCastException when run() executes, not at construction.
     */
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int taskKind = kind;
        Object taskTarget = target;
        switch (taskKind) {
            case 4:
                ((ProgressManager) taskTarget).updateOverlay();
                return;
            case 5: {
                    SpeedOverlayView speedView = (SpeedOverlayView) taskTarget;
                    // Hides (View.INVISIBLE) only if the view was not shown again between posting
                    // and running.
                    if (!speedView.shown) {
                        speedView.setVisibility(View.INVISIBLE);
                    }
                    return;
                }
            case 6: {
                    ProgressOverlay progressOverlay = (ProgressOverlay) taskTarget;
                    ProgressView progressView = progressOverlay.overlay;
                    WindowManager windowManager = progressOverlay.windowManager;
                    // Does nothing once a previous failure has cleared these fields, so repeated
                    // posts after a failure are no-ops.
                    if (progressView != null && windowManager != null) {
                        progressView.refresh();
                        if (progressView.getVisibility() == View.VISIBLE) {
                            // Captured before the try so the fallback in the catch can still use
                            // it.
                            View attachedGroup = progressOverlay.attachedGroup;
                            try {
                                // The cast sits inside the try, so layout params of another type
                                // also end in the fallback path.
                                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) progressView.getLayoutParams();
                                // For this window type the view is removed and immediately added
                                // back with the same params, then refreshed again.
                                if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                                    windowManager.removeViewImmediate(progressView);
                                    windowManager.addView(progressView, layoutParams);
                                    progressView.refresh();
                                }
                            } catch (Throwable e) {
                                // On any failure the window view is dropped: removal is attempted
                                // but may fail quietly, the view is hidden, and both fields are
                                // nulled so later runs skip this block.
                                Log.w("NotikSB/progress", "Progress window recovery failed", e);
                                try {
                                    windowManager.removeViewImmediate(progressView);
                                } catch (Throwable ignored) {}
                                progressView.hide();
                                progressOverlay.overlay = null;
                                progressOverlay.windowManager = null;
                                // Falls back to attaching the overlay inside the view hierarchy,
                                // first removing the group's old entry from windowOverlays, but
                                // only while that group is still attached.
                                if (attachedGroup != null && attachedGroup.isAttachedToWindow()) {
                                    progressOverlay.windowOverlays.remove(attachedGroup);
                                    progressOverlay.attachToView(attachedGroup);
                                }
                            }
                        }
                    }
                    return;
                }
            case 7: {
                    ProgressView view = (ProgressView) taskTarget;
                    // Hides (View.INVISIBLE) only if the view's current state no longer calls for
                    // it to be shown.
                    if (!view.shouldShow(view.state)) {
                        view.setVisibility(View.INVISIBLE);
                    }
                    return;
                }
            case 8: {
                    StatusBarLayoutManager manager = (StatusBarLayoutManager) taskTarget;
                    // The four caches are emptied before the views are processed again below.
                    manager.iconWidths.clear();
                    manager.iconCounts.clear();
                    manager.leftRetryAt.clear();
                    manager.rightRetryAt.clear();
                    // Iterates a copy of the keys, so changes to startedPanels made by the attach
                    // calls cannot disturb this loop.
                    ArrayList viewList = new ArrayList(manager.startedPanels.keySet());
                    int size = viewList.size();
                    int pairIndex = 0;
                    int index = 0;
                    while (index < size) {
                        Object item = viewList.get(index);
                        index++;
                        View view = (View) item;
                        if (view.isAttachedToWindow()) {
                            // A minimum height is set only when at least one side is enabled; the
                            // setting value is converted from dp to pixels.
                            if (StatusTextFormatter.isSettingEnabled(manager.settings, "left") || StatusTextFormatter.isSettingEnabled(manager.settings, "right")) {
                                view.setMinimumHeight(StatusBarLayoutManager.dpToPx(view.getContext(), StatusTextFormatter.getIntSetting(manager.settings, "height", 35, 24, 72)));
                            }
                            view.requestLayout();
                            if (StatusTextFormatter.isSettingEnabled(manager.settings, "left")) {
                                manager.attachLeftLayout(view);
                            }
                            // rightAttached records views whose right layout was attached; a view is
                            // added only when attachRightLayout returns true, so a failed attempt
                            // is retried on the next run and a success is never repeated.
                            if (StatusTextFormatter.isSettingEnabled(manager.settings, "right") && !manager.rightAttached.containsKey(view) && manager.attachRightLayout(view)) {
                                manager.rightAttached.put(view, Boolean.TRUE);
                            }
                        }
                    }
                    // Each pair's second element is treated as a TextView and refreshed only while
                    // it is attached.
                    ArrayList pairList = new ArrayList(manager.groupPairs.values());
                    int pairCount = pairList.size();
                    while (pairIndex < pairCount) {
                        Object item = pairList.get(pairIndex);
                        pairIndex++;
                        View[] pair = (View[]) item;
                        if (pair[1].isAttachedToWindow()) {
                            manager.updateClockText((TextView) pair[1]);
                        }
                    }
                    // The clocks' updaters run now, so a step changed by these settings starts at once.
                    manager.clockTasks.forEach(Runnable::run);
                    return;
                }
        }
    }
}
