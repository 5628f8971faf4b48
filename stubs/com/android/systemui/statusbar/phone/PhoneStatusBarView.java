/*
 * Plain stand-in for System UI's PhoneStatusBarView: the status bar itself. It builds the bar's
 * views as System UI's status bar layout names them: the Clock (id clock), the
 * NotificationIconContainer (id notification_icon_area), and at the end the system icons (id
 * system_icons) holding the StatusIconContainer (id statusIcons) and the BatteryMeterView (id
 * battery_meter). Ids are looked up by name among the resources of the context's application
 * package; a name it doesn't declare leaves that view without an id.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.systemui.battery.BatteryMeterView;
import com.android.systemui.statusbar.policy.Clock;

public class PhoneStatusBarView extends FrameLayout {
  public PhoneStatusBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LinearLayout contents = new LinearLayout(context);
    contents.setGravity(Gravity.CENTER_VERTICAL);
    contents.addView(named(new Clock(context, null), "clock"),
        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    contents.addView(named(new NotificationIconContainer(context, null), "notification_icon_area"),
        new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    LinearLayout systemIcons = new LinearLayout(context);
    systemIcons.setGravity(Gravity.CENTER_VERTICAL);
    systemIcons.addView(named(new StatusIconContainer(context, null), "statusIcons"),
        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    systemIcons.addView(named(new BatteryMeterView(context, null), "battery_meter"),
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    contents.addView(named(systemIcons, "system_icons"),
        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    addView(contents, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  private View named(View view, String idName) {
    int id = getResources().getIdentifier(idName, "id", getContext().getApplicationInfo().packageName);
    if (id != 0) {
      view.setId(id);
    }
    return view;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  /** The bar takes every touch: the shade is pulled down from it. */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return true;
  }
}
