/*
 * Plain stand-in for System UI's StatusIconContainer: the horizontal row of system status icons
 * (wifi, mobile, alarm, …) at the status bar's end.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class StatusIconContainer extends LinearLayout {
  public StatusIconContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
  }
}
