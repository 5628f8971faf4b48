/*
 * Checked-change handler for an entry's switch. Mode 0 controls the entry's always-expanded flag,
 * and any other mode controls pinning. In both modes, switching on needs a live
 * StatusBarNotification. Switching off without a live matching notification puts the switch back
 * on and shows a prompt whose action goes to DialogActionListener.
 */
package app.progress;

import android.service.notification.StatusBarNotification;
import android.widget.CompoundButton;

import cv.nguoiquanli.notiksb.MainActivity;

import java.util.HashSet;

public final class NotificationCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final MainActivity activity;
    public final NotificationEntry holder;
    public final q0.c_2 toggle;

    public NotificationCheckListener(MainActivity mainactivity, NotificationEntry holder, q0.c_2 toggle, int mode) {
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
                    // back off. Its listener is removed first so that setChecked does not re-enter
                    // this method.
                    toggle.setOnCheckedChangeListener(null);
                    toggle.setChecked(false);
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
            if(notif != null && MainActivity.hasMatchingNotification(rule))
                activity.removeRule(rule);
            else
            {
                // Unpinning is immediate only while a matching notification is still active.
                // Otherwise the switch is set back on without re-entering here, and a prompt is
                // shown whose unpin action is handled by DialogActionListener mode 1.
                toggle.setOnCheckedChangeListener(null);
                toggle.setChecked(true);
                t0.b builder = new t0.b(activity);
                e.b params = (e.b) builder.b;
                params.d = activity.translate("Bỏ ghim thông báo?");
                params.f = activity.translate("Thông báo gốc không còn hoạt động. Sau khi bỏ ghim mục này có thể biến mất.");
                params.i = activity.translate("Giữ ghim");
                String unpinText = activity.translate("Bỏ ghim");
                DialogActionListener listener = new DialogActionListener(activity, holder, 1);
                params.g = unpinText;
                params.h = listener;
                builder.a().show();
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
                if(!flag && (statusbarnotification == null || !MainActivity.hasMatchingNotification(holder.source)))
                {
                    // Turning off when the notification is missing or no longer matches asks
                    // first, through DialogActionListener mode 0.
                    toggle.setOnCheckedChangeListener(null);
                    toggle.setChecked(true);
                    t0.b builder = new t0.b(activity);
                    e.b params = (e.b) builder.b;
                    params.d = activity.translate("Bỏ luôn mở rộng?");
                    params.f = activity.translate("Thông báo không còn hoạt động; mục này sẽ biến mất nếu không được ghim.");
                    params.i = activity.translate("Giữ");
                    String offText = activity.translate("Tắt");
                    DialogActionListener listener = new DialogActionListener(activity, holder, 0);
                    params.g = offText;
                    params.h = listener;
                    builder.a().show();
                } else {
                    // Every other case is applied directly: turning on with a notification
                    // present, or turning off while it still matches.
                    activity.setAlwaysExpanded(holder, flag);
                }
                return;
            }
        }
    }

}
