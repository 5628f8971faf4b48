/*
 * Runs one of several UI-level actions on a MainActivity, selected by an integer id given at
 * construction, so the same Runnable type can be posted to a handler or the UI thread. Actions
 * range from debouncing list refreshes and opening permission screens to changing the status page
 * and restarting System UI through root shell commands. The root restart posts its messages and
 * its follow-up toast back through runOnUiThread.
 */
package app.progress;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import cv.nguoiquanli.notiksb.MainActivity;
import cv.nguoiquanli.notiksb.ProgressAccessService;

import app.common.MessageTask;

public final class MainActionTask implements Runnable {
    public final int actionId;
    public final MainActivity activity;

    public MainActionTask(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Unknown ids fall through to default and request a refresh.
        switch (actionId) {
            case 0: {
                if (activity.notificationTab) {
                    // Removing before posting collapses a burst of requests into one refresh that
                    // runs 250 ms after the last request. The refresh is scheduled only while the
                    // notification tab is shown.
                    activity.handler.removeCallbacks(
                            activity.refreshTask);
                    activity.handler.postDelayed(
                            activity.refreshTask, 250);
                }
                break;
            }
            case 1: {
                activity.restartSystemUi();
                break;
            }
            case 2: {
                // A package URI opens the overlay screen for this app directly. Devices that
                // reject it fall back to the general overlay list.
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                try {
                    activity.startActivity(intent);
                } catch (Exception error) {
                    activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                }
                break;
            }
            case 3: {
                ComponentName component = new ComponentName(activity, ProgressAccessService.class);
                // This opens the detail page for this app's accessibility service by name. If no
                // activity handles that action, the general accessibility settings open instead.
                Intent intent = new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS");
                intent.putExtra(Intent.EXTRA_COMPONENT_NAME, component.flattenToString());
                try {
                    activity.startActivity(intent);
                } catch (Exception error) {
                    activity.startActivity(new Intent(
                            Settings.ACTION_ACCESSIBILITY_SETTINGS));
                }
                break;
            }
            case 4: {
                activity.appSettings = false;
                activity.rebuildUi();
                break;
            }
            case 5: {
                // Toggles between page 3 and page 0.
                activity.statusPage = activity.statusPage == 3 ? 0 : 3;
                activity.rebuildUi();
                break;
            }
            case 6: {
                // Maps page 12 to 10, any other page from 9 upward to 2, and everything below 9 to
                // 0.
                activity.statusPage = activity.statusPage == 12
                        ? 10 : activity.statusPage >= 9 ? 2 : 0;
                activity.rebuildUi();
                break;
            }
            case 7: {
                activity.statusPage = 0;
                activity.rebuildUi();
                break;
            }
            case 8: {
                try {
                    // "id -u" prints 0 only for the root user. Any other output, or a null result,
                    // stops the restart with a message.
                    if (!"0".equals(MainActivity.runRootCommand("id -u"))) {
                        activity.runOnUiThread(new MessageTask(activity, 1,
                                "Cần cấp quyền root để khởi động lại System UI"));
                        break;
                    }
                    String processIds = MainActivity.runRootCommand(
                            "pidof com.android.systemui");
                    if (processIds == null || processIds.isEmpty()) {
                        activity.runOnUiThread(new MessageTask(activity, 1,
                                "Không tìm thấy tiến trình System UI"));
                        break;
                    }
                    int killed = 0;
                    // pidof may list several ids separated by whitespace. Only purely numeric
                    // tokens are passed to kill, and each command that returns non-null counts as
                    // one success.
                    for (String processId : processIds.split("\\s+")) {
                        if (processId.matches("[0-9]+")
                                && MainActivity.runRootCommand(
                                        "kill -TERM " + processId) != null) {
                            ++killed;
                        }
                    }
                    if (killed == 0) {
                        activity.runOnUiThread(new MessageTask(activity, 1,
                                "Không khởi động lại được System UI"));
                    } else {
                        // At least one process was signalled, so action 10 is queued to show the
                        // waiting toast.
                        activity.runOnUiThread(
                                new MainActionTask(activity, 10));
                    }
                } catch (Exception error) {
                    activity.runOnUiThread(new MessageTask(activity, 1,
                            "Cần cấp quyền root để khởi động lại System UI"));
                }
                break;
            }
            case 9: {
                // The warning is cleared only once its deadline on the uptime clock has passed. A
                // task that runs early leaves the newer warning in place.
                if (SystemClock.uptimeMillis() >= activity.warningUntil) {
                    activity.pendingWarning = null;
                    activity.updateBanner();
                }
                break;
            }
            case 10: {
                Toast.makeText(activity, activity.translate("Đang chờ System UI khởi động lại"),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                activity.requestRefresh();
                break;
            }
        }
    }
}
