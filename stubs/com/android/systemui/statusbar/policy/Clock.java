/*
 * Plain stand-in for System UI's Clock: the status bar's TextView that shows the time, set each
 * time it is attached.
 */
package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Date;

public class Clock extends TextView {
  public Clock(Context context, AttributeSet attrs) {
    super(context, attrs);
    setGravity(Gravity.CENTER_VERTICAL);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    setText(DateFormat.getTimeFormat(getContext()).format(new Date()));
  }
}
