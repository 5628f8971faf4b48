/*
 * Plain stand-in for System UI's BatteryMeterViewController: controls one BatteryMeterView
 * (mView); once the view is attached it shows the battery's current charge.
 */
package com.android.systemui.battery;

import android.os.BatteryManager;

public class BatteryMeterViewController {
  private final BatteryMeterView mView;

  public BatteryMeterViewController(BatteryMeterView view) {
    mView = view;
  }

  public void onViewAttached() {
    BatteryManager battery = mView.getContext().getSystemService(BatteryManager.class);
    int level = battery == null ? -1 : battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    // Integer.MIN_VALUE when the device can't tell: the view keeps what it shows.
    if (level >= 0 && level <= 100) {
      mView.setBatteryLevel(level);
    }
  }
}
