/*
 * Dialog button handler whose behavior is chosen by action: 0 turns a NotificationEntry's rule
 * off, 1 removes the rule for entry.source, and any other value restores settings from a
 * JSONObject backup. payload must match the type that action expects, or the cast throws
 * ClassCastException.
 */
package app.progress;

import android.content.DialogInterface;
import android.widget.Toast;

import cv.nguoiquanli.notiksb.MainActivity;

import org.json.JSONObject;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Object payload;

    public DialogActionListener(MainActivity activity, Object payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                NotificationEntry entry = (NotificationEntry) payload;
                activity.setRuleExpanded(entry, false);
                break;
            }
            case 1: {
                NotificationEntry entry = (NotificationEntry) payload;
                activity.unpinRule(entry.source);
                break;
            }
            default: {
                // The cast sits outside the try, so a payload that is not a JSONObject is not
                // reported by the error toast below.
                JSONObject backup = (JSONObject) payload;
                try {
                    activity.restoreBackup(backup);
                    Toast.makeText(activity, activity.translate("Đã khôi phục thiết lập"), Toast.LENGTH_SHORT).show();
                    // recreate rebuilds the activity so the restored settings are shown; it is
                    // skipped when restoreBackup throws.
                    activity.recreate();
                } catch (Exception error) {
                    // A long toast, so the error message stays visible longer than the short
                    // success toast.
                    Toast.makeText(
                            activity,
                            activity.translate("Tệp sao lưu không hợp lệ") + ": " + error.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            }
        }
    }
}
