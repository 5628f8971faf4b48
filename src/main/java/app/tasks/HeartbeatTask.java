package app.tasks;

import android.content.ContentValues;
import android.os.SystemClock;
import android.util.Log;

import app.progress.ProgressManager;
import app.progress.ProgressOverlay;
import app.progress.ProgressView;
import app.progress.RuleSync;
import app.progress.SpeedOverlayView;

import cv.nguoiquanli.notiksb.Hooks;
import cv.nguoiquanli.notiksb.MainActivity;

/**
 * A repeating task whose kind says what it refreshes and how it reposts itself. Kind 1 rechecks
 * the app-overlay progress window every 5 s, because the System UI start test ages out (15 s);
 * kind 2 is System UI's heartbeat to RulesProvider every 5 s; kind 3 is MainActivity's 5 s poll
 * while resumed; kind 4 is one network speed sample; kind 5 runs the progress window check once;
 * kind 6 refreshes a ProgressView, which reposts this task itself while it shows.
 */
public final class HeartbeatTask implements Runnable {
    public final int kind;
    public final Object target;

    public HeartbeatTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                ProgressManager manager = (ProgressManager) target;
                manager.updateOverlay();
                manager.handler.postDelayed(this, 5_000);
                return;
            }
            case 2: {
                Hooks hooks = (Hooks) target;
                // A "heartbeat" key makes RulesProvider only stamp the time, without counting a
                // new System UI start. A failed insert is retried on the next beat.
                try {
                    ContentValues values = new ContentValues();
                    values.put("heartbeat", SystemClock.elapsedRealtime());
                    hooks.context.getContentResolver().insert(RuleSync.systemUiStartedUri, values);
                } catch (Throwable error) {
                    Log.w("Notik", "System UI heartbeat", error);
                }
                hooks.heartbeatHandler.postDelayed(this, 5_000);
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) target;
                activity.checkRestartPending();
                activity.refreshScopeState();
                activity.handler.postDelayed(this, 5_000);
                return;
            }
            case 4: {
                // Unlike refresh, this keeps the baseline, so the sample measures the last interval.
                SpeedOverlayView view = (SpeedOverlayView) target;
                view.sampleTraffic();
                view.invalidate();
                view.scheduleNext();
                return;
            }
            case 5:
                ((ProgressOverlay) target).refreshTask.run();
                return;
            default:
                ((ProgressView) target).refresh();
                return;
        }
    }
}
