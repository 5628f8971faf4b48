package app.common;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.progress.AttachCleanup;
import app.progress.AttachStateListener;
import app.progress.LayoutChangeListener;
import app.progress.MainActionTask;
import app.progress.OverlayCoordinator;
import app.progress.OverlayLayoutTask;
import app.progress.OverlayPositionUpdater;
import app.progress.PreDrawListener;
import app.progress.ProgressOverlay;
import app.progress.ProgressView;
import app.progress.RuleSync;
import app.progress.SettingsContentObserver;
import app.progress.SettingsObserver;
import app.progress.SpeedOverlayView;
import app.progress.StatusBarLayoutManager;
import app.progress.StatusTextFormatter;

import cv.nguoiquanli.notiksb.MainActivity;

/**
 * A one-shot task posted to a handler; its kind says what it does with its target and argument.
 * 1: MainActivity shows the String as a 5 s warning. 2: a speed overlay (arg) is laid out over its
 * anchor (target). 3: an OverlayCoordinator attaches a speed overlay to a status bar view. 4: a
 * ProgressOverlay attaches a bar to a view. 5: a root-overlay ProgressView (arg) is laid out over
 * its decor (target). 6: a StatusBarLayoutManager starts its layout for a status bar panel.
 */
public final class MessageTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object arg;

    public MessageTask(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                MainActivity activity = (MainActivity) target;
                activity.pendingWarning = (String) arg;
                activity.warningUntil = SystemClock.uptimeMillis() + 5_000;
                activity.updateBanner();
                // Runs just after the deadline and clears the warning unless a newer one is set.
                activity.handler.postDelayed(new MainActionTask(activity, 9), 5_100);
                return;
            }
            case 2: {
                View anchor = (View) target;
                SpeedOverlayView speedView = (SpeedOverlayView) arg;
                speedView.layout(0, 0, anchor.getWidth(), anchor.getHeight());
                speedView.invalidate();
                return;
            }
            case 3: {
                OverlayCoordinator coordinator = (OverlayCoordinator) target;
                View anchor = (View) arg;
                // One overlay per status bar view; AttachCleanup drops the entry on detach.
                if (coordinator.views.containsKey(anchor)) {
                    return;
                }
                SpeedOverlayView speedView = new SpeedOverlayView(coordinator.overlayHost, anchor);
                speedView.suspended = coordinator.suspended;
                ((ViewGroup) anchor).getOverlay().add(speedView);
                MessageTask reposition = new MessageTask(anchor, 2, speedView);
                LayoutChangeListener layoutListener = new LayoutChangeListener(1, reposition);
                anchor.addOnLayoutChangeListener(layoutListener);
                reposition.run();
                ViewTreeObserver treeObserver = anchor.getViewTreeObserver();
                PreDrawListener preDrawListener = new PreDrawListener(anchor, speedView);
                treeObserver.addOnPreDrawListener(preDrawListener);
                SettingsObserver settingsObserver = new SettingsObserver(coordinator.handler, speedView);
                anchor.getContext().getContentResolver()
                        .registerContentObserver(RuleSync.statusBarUri, false, settingsObserver);
                anchor.addOnAttachStateChangeListener(new AttachCleanup(coordinator, speedView, anchor,
                        layoutListener, treeObserver, preDrawListener, settingsObserver));
                coordinator.views.put(anchor, speedView);
                speedView.refresh();
                return;
            }
            case 4:
                ((ProgressOverlay) target).attachToView((View) arg);
                return;
            case 5:
                new OverlayLayoutTask((ViewGroup) target, (ProgressView) arg, false).run();
                return;
            default: {
                StatusBarLayoutManager manager = (StatusBarLayoutManager) target;
                View panel = (View) arg;
                // Settings are loaded and observed once per process; SettingsContentObserver then
                // reloads them and re-lays out every panel in startedPanels.
                if (!manager.initialized) {
                    manager.settings = StatusTextFormatter.loadSettingsMap(panel.getContext());
                    panel.getContext().getContentResolver().registerContentObserver(RuleSync.statusBarUri,
                            false, new SettingsContentObserver(manager, manager.mainHandler, panel));
                    manager.initialized = true;
                }
                manager.startedPanels.put(panel, Boolean.TRUE);
                // The updater retries the left and right layouts before each frame; the attach
                // listener undoes it and the panel's entries when the panel leaves the window.
                if (!manager.trackedViews.containsKey(panel)) {
                    OverlayPositionUpdater updater = new OverlayPositionUpdater(manager, panel);
                    panel.getViewTreeObserver().addOnPreDrawListener(updater);
                    AttachStateListener detachListener = new AttachStateListener(manager, panel, updater, 1);
                    panel.addOnAttachStateChangeListener(detachListener);
                    manager.trackedViews.put(panel, detachListener);
                    manager.observedViews.put(panel, updater);
                }
                if (StatusTextFormatter.isSettingEnabled(manager.settings, "left")
                        || StatusTextFormatter.isSettingEnabled(manager.settings, "right")) {
                    panel.setMinimumHeight(StatusBarLayoutManager.dpToPx(panel.getContext(),
                            StatusTextFormatter.getIntSetting(manager.settings, "height", 35, 24, 72)));
                }
                return;
            }
        }
    }
}
