/*
 * Checked-change handler for an entry's switch. Mode 0 controls the entry's always-expanded flag,
 * and any other mode controls pinning. In both modes, switching on needs a live
 * StatusBarNotification. Switching off without a live matching notification puts the switch back
 * on and shows a prompt whose action goes to DialogActionListener.
 */
package app.progress;

import android.service.notification.StatusBarNotification;
import android.widget.CompoundButton;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import cv.nguoiquanli.notiksb.MainActivity;

import java.util.HashSet;

public final class NotificationCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final MainActivity activity;
    public final NotificationEntry holder;
    public final MaterialCheckBox toggle;

    public NotificationCheckListener(MainActivity mainactivity, NotificationEntry holder, MaterialCheckBox toggle, int mode) {
        this.mode = mode;
        this.activity = mainactivity;
        this.holder = holder;
        this.toggle = toggle;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        switch (mode) {
            default: {
            NotificationRule rule = holder.source;
            StatusBarNotification notif = holder.notification;
            if(flag) {
                if(notif == null) {
                    // Without a live notification nothing can be pinned, so the switch is turned
                    // back off. Its listener is removed around setChecked so that it does not
                    // re-enter this method.
                    toggle.setOnCheckedChangeListener(null);
                    toggle.setChecked(false);
                    toggle.setOnCheckedChangeListener(this);
                } else {
                    // Pinning saves a snapshot of the entry's details, then reads the stored rule
                    // set, adds the rule and writes the whole set back before asking for a
                    // refresh.
                    NotificationSnapshot.saveSnapshot(activity, rule, holder.details);
                    HashSet set = RuleSync.loadRules(activity, false);
                    set.add(rule);
                    RuleSync.saveRules(activity, set, false);
                    activity.requestRefresh();
                }
            } else
            if(notif != null && MainActivity.hasActiveNotification(rule))
                activity.unpinRule(rule);
            else
            {
                // Unpinning is immediate only while a matching notification is still active.
                // Otherwise the switch is set back on without re-entering here, and a prompt is
                // shown whose unpin action is handled by DialogActionListener mode 1.
                toggle.setOnCheckedChangeListener(null);
                toggle.setChecked(true);
                toggle.setOnCheckedChangeListener(this);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle(activity.translate("Bỏ ghim thông báo?"));
                builder.setMessage(activity.translate("Thông báo gốc không còn hoạt động. Sau khi bỏ ghim mục này có thể biến mất."));
                builder.setNegativeButton(activity.translate("Giữ ghim"), null);
                String unpinText = activity.translate("Bỏ ghim");
                DialogActionListener listener = new DialogActionListener(activity, holder, 1);
                builder.setPositiveButton(unpinText, listener);
                builder.create().show();
            }
            return;
            }
            case 0: {
                StatusBarNotification statusbarnotification = holder.notification;
                // Turning on with no notification is undone and the UI is rebuilt.
                if(flag && statusbarnotification == null)
                {
                    toggle.setOnCheckedChangeListener(null);
                    toggle.setChecked(false);
                    activity.rebuildUi();
                } else
                if(!flag && (statusbarnotification == null || !MainActivity.hasActiveNotification(holder.source)))
                {
                    // Turning off when the notification is missing or no longer matches asks
                    // first, through DialogActionListener mode 0.
                    toggle.setOnCheckedChangeListener(null);
                    toggle.setChecked(true);
                    toggle.setOnCheckedChangeListener(this);
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle(activity.translate("Bỏ luôn mở rộng?"));
                    builder.setMessage(activity.translate("Thông báo không còn hoạt động; mục này sẽ biến mất nếu không được ghim."));
                    builder.setNegativeButton(activity.translate("Giữ"), null);
                    String offText = activity.translate("Tắt");
                    DialogActionListener listener = new DialogActionListener(activity, holder, 0);
                    builder.setPositiveButton(offText, listener);
                    builder.create().show();
                } else {
                    // Every other case is applied directly: turning on with a notification
                    // present, or turning off while it still matches.
                    activity.setRuleExpanded(holder, flag);
                }
                return;
            }
        }
    }

}
