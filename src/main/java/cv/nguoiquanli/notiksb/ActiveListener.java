/*
 * Watches notifications and, while the progress_enabled flag in the device-protected statusbar
 * preferences is on, picks one progress entry from the current user's active notifications and
 * publishes it through NotificationProgress. Connection, each posted or removed notification and
 * pollTask all lead to refreshProgress on the main thread, which also reschedules the poll and
 * updates the ProgressManager overlay. Connecting creates that manager, registers its settings
 * observer on three URIs and starts its heartbeat; disconnect and destroy undo those steps. The
 * static instance is set only between connection and disconnect or destroy.
 */
package cv.nguoiquanli.notiksb;

import app.progress.ActiveListenerTask;
import app.progress.NotificationProgress;
import app.progress.NotificationRule;
import app.progress.NotificationSnapshot;
import app.progress.ProgressInfo;
import app.progress.ProgressManager;
import app.progress.ProgressState;
import app.progress.ProgressView;
import app.progress.RuleSync;
import app.progress.SettingsObserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class ActiveListener extends NotificationListenerService {

    /**
     * Declared volatile so a read on any thread sees the latest listener, or null, written by the
     * lifecycle callbacks.
     */
    public volatile static ActiveListener instance;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a delay at the end of each refresh and removed at its start, so at most one copy
     * is pending at a time.
     */
    public final ActiveListenerTask pollTask = new ActiveListenerTask(this, 0);
    public ProgressManager overlayHelper;

    /**
     * Posts to the connected listener's main-thread handler and does nothing when no listener is
     * connected. Reading instance into a local keeps the null check and the post on the same
     * object even if instance is cleared in between.
     */
    public static void requestRefresh() {
        ActiveListener listener = instance;
        if (listener != null) {
            listener.handler.post(new ActiveListenerTask(listener, 1));
        }
    }

    @Override
    public void onListenerConnected() {
        // The guard keeps a repeated connection, with no disconnect in between, from registering
        // the observer or starting the heartbeat a second time.
        if (overlayHelper == null) {
            overlayHelper = new ProgressManager(this);
            Context context = overlayHelper.listener;
            SettingsObserver observer = overlayHelper.observer;
            context.getContentResolver().registerContentObserver(RuleSync.statusBarUri, false, observer);
            context.getContentResolver().registerContentObserver(RuleSync.progressUri, false, observer);
            context.getContentResolver().registerContentObserver(RuleSync.systemUiStartedUri, false, observer);
            overlayHelper.handler.post(overlayHelper.heartbeat);
        }
        // Set only after the manager is ready. The first refresh then picks up notifications that
        // were already showing.
        instance = this;
        refreshProgress();
        MainActivity.refreshUi();
    }

    @Override
    public void onListenerDisconnected() {
        handler.removeCallbacks(pollTask);
        if (overlayHelper != null) {
            overlayHelper.handler.removeCallbacks(overlayHelper.heartbeat);
            overlayHelper.listener.getContentResolver()
                    .unregisterContentObserver(overlayHelper.observer);
            ProgressView overlay = overlayHelper.overlayView;
            if (overlay != null) {
                overlay.hide();
                // removeViewImmediate throws if the view is no longer attached. The failure is
                // ignored and the reference is dropped either way.
                try {
                    overlayHelper.windowManager.removeViewImmediate(overlayHelper.overlayView);
                } catch (RuntimeException ignored) {
                }
                overlayHelper.overlayView = null;
            }
            overlayHelper = null;
        }
        // Publishing null clears any progress shown before the listener goes away; after the
        // manager's observer is gone, so the change does not bring its window back.
        NotificationProgress.publishProgress(this, null);
        // Once this is cleared, requestRefresh stops posting to this listener.
        instance = null;
        MainActivity.refreshUi();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        if (notification != null && notification.getNotification() != null) {
            // Rules from both lists, false for the selected one and true for the expanded one, are
            // checked, and a snapshot is saved for each rule that matches.
            HashSet<NotificationRule> rules = RuleSync.loadRules(this, false);
            rules.addAll(RuleSync.loadRules(this, true));
            for (NotificationRule rule : rules) {
                if (rule.matches(notification)) {
                    NotificationSnapshot.saveSnapshot(this, rule, NotificationSnapshot.fromNotification(this, notification));
                }
            }
        }
        // Runs even when the event carries no notification.
        refreshProgress();
        MainActivity.refreshUi();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        refreshProgress();
        MainActivity.refreshUi();
    }

    /**
     * A fresh candidate beats a stale one, then higher priority wins, then higher order; on a full
     * tie the earlier one stays. Example: A is fresh with priority 1 and B is stale with priority
     * 5, so A wins. For two fresh entries with priority 2 and orders 3 and 7, the order-7 entry
     * wins.
     */
    public void refreshProgress() {
        handler.removeCallbacks(pollTask);
        ProgressInfo promoted = null;
        // Memory keyed by notification key that is shared across refreshes and drives the
        // freshness test below.
        HashMap rememberedProgress = NotificationProgress.rememberedProgress;
        SharedPreferences prefs = createDeviceProtectedStorageContext().getSharedPreferences("statusbar", 0);
        boolean enabled = prefs.getBoolean("progress_enabled", false);
        if (enabled) {
            // Any exception or error inside is swallowed. Publishing then goes ahead with whatever
            // had been chosen before the failure.
            try {
                StatusBarNotification[] activeNotifications = getActiveNotifications();
                Set activeKeys = new HashSet<>();
                if (activeNotifications != null) {
                    for (StatusBarNotification statusBarNotification : activeNotifications) {
                        // Only notifications posted for this process's own user are considered.
                        if (statusBarNotification != null && statusBarNotification.getNotification() != null && android.os.Process.myUserHandle().equals(statusBarNotification.getUser())) {
                            // Apps are included unless their own progress_app_ flag has been set
                            // to false.
                            if (prefs.getBoolean("progress_app_" + statusBarNotification.getPackageName(), true)) {
                                ProgressInfo nextProgress = NotificationProgress.buildProgress(this, statusBarNotification, prefs);
                                if (nextProgress != null) {
                                    String sourceKey = statusBarNotification.getKey();
                                    activeKeys.add(sourceKey);
                                    ProgressState seen = (ProgressState) rememberedProgress.get(sourceKey);
                                    long now = SystemClock.elapsedRealtime();
                                    // changedTime is reset on first sight and whenever the start
                                    // time, update time or label differs.
                                    if (seen == null) {
                                        seen = new ProgressState();
                                        seen.changedTime = now;
                                        rememberedProgress.put(sourceKey, seen);
                                    } else if (seen.startTime != nextProgress.startTime || seen.updateTime != nextProgress.updateTime || !seen.label.equals(nextProgress.label)) {
                                        seen.changedTime = now;
                                    }
                                    seen.startTime = nextProgress.startTime;
                                    seen.updateTime = nextProgress.updateTime;
                                    seen.label = nextProgress.label;
                                    // Fresh means changed within the last 5 s. Changed at 10000 ms
                                    // and refreshed at 14000 ms gives 4000 < 5000, so it is fresh.
                                    // At 15000 ms it is stale until something changes again.
                                    nextProgress.fresh = now - seen.changedTime < 5000L;
                                }
                                if (nextProgress != null) {
                                    String packageName = nextProgress.packageName;
                                    // The set of packages that have produced progress only grows
                                    // here. A copy is written because the set returned by
                                    // getStringSet must not be modified.
                                    Set knownApps = prefs.getStringSet("progress_known_apps", Collections.emptySet());
                                    if (!knownApps.contains(packageName)) {
                                        Set nextKnownApps = new HashSet(knownApps);
                                        nextKnownApps.add(packageName);
                                        prefs.edit().putStringSet("progress_known_apps", nextKnownApps).apply();
                                    }
                                }
                                if (nextProgress != null) {
                                    if (promoted == null || (nextProgress.fresh && !promoted.fresh)) {
                                        promoted = nextProgress;
                                    } else if (nextProgress.fresh == promoted.fresh) {
                                        if (nextProgress.priority > promoted.priority) {
                                            promoted = nextProgress;
                                        } else if (nextProgress.priority == promoted.priority && nextProgress.order > promoted.order) {
                                            promoted = nextProgress;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Pruned only when the system returned a list, so a null result leaves the memory
                // intact. Dropping keys of dismissed notifications makes a reposted one count as
                // new.
                if (activeNotifications != null) {
                    rememberedProgress.keySet().retainAll(activeKeys);
                }
            } catch (Throwable ignored) {
            }
        }
        // Always published, including null when the feature is off or nothing qualifies, which
        // clears the shown progress.
        NotificationProgress.publishProgress(this, promoted);
        boolean progressActive = promoted != null;
        SharedPreferences watchdogPrefs = createDeviceProtectedStorageContext().getSharedPreferences("statusbar", 0);
        // Polling continues while the feature is on and either progress is shown (every 2.5 s) or
        // progress_media is on, which defaults to true (every 5 s). With the feature off, no
        // further poll is queued.
        if (watchdogPrefs.getBoolean("progress_enabled", false) && (progressActive || watchdogPrefs.getBoolean("progress_media", true))) {
            handler.postDelayed(pollTask, progressActive ? 2500L : 5000L);
        }
        if (overlayHelper != null) {
            overlayHelper.updateOverlay();
        }
    }

    @Override
    public void onDestroy() {
        // Repeats the disconnect teardown. Each step is guarded, so running it after a disconnect
        // only publishes null again.
        handler.removeCallbacks(pollTask);
        if (overlayHelper != null) {
            overlayHelper.handler.removeCallbacks(overlayHelper.heartbeat);
            overlayHelper.listener.getContentResolver()
                    .unregisterContentObserver(overlayHelper.observer);
            ProgressView overlay = overlayHelper.overlayView;
            if (overlay != null) {
                overlay.hide();
                try {
                    overlayHelper.windowManager.removeViewImmediate(overlayHelper.overlayView);
                } catch (RuntimeException ignored) {
                }
                overlayHelper.overlayView = null;
            }
            overlayHelper = null;
        }
        NotificationProgress.publishProgress(this, null);
        instance = null;
        super.onDestroy();
    }
}
