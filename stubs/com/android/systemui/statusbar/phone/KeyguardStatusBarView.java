/*
 * Plain stand-in for System UI's KeyguardStatusBarView: the status bar shown on the lock screen,
 * a view of the keyguard's window.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class KeyguardStatusBarView extends FrameLayout {
  public KeyguardStatusBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }
}
