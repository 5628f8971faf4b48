/*
 * Plain stand-in for System UI's StatusBarIconView: one icon of the status bar, named by its slot
 * ("wifi", "alarm", …) or, for a notification icon, showing the notification's (mNotification)
 * small icon.
 */
package com.android.systemui.statusbar;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.widget.ImageView;

public class StatusBarIconView extends ImageView {
  private final String mSlot;
  private final StatusBarNotification mNotification;

  public StatusBarIconView(Context context, String slot, StatusBarNotification sbn) {
    super(context);
    mSlot = slot;
    mNotification = sbn;
    if (sbn != null && sbn.getNotification().getSmallIcon() != null) {
      setImageIcon(sbn.getNotification().getSmallIcon());
    }
  }

  public String getSlot() {
    return mSlot;
  }
}
