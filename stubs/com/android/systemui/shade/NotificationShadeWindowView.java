/*
 * Plain stand-in for System UI's NotificationShadeWindowView: the root view of the notification
 * shade's window, which hands touches on to its children.
 */
package com.android.systemui.shade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class NotificationShadeWindowView extends FrameLayout {
  public NotificationShadeWindowView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    return super.dispatchTouchEvent(event);
  }
}
