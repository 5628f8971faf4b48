/*
 * Plain stand-in for System UI's StatusBarWindowControllerImpl: builds the layout parameters of
 * the status bar window, as tall as the status bar for the given rotation. Its context is one of
 * the bar's display (under Robolectric: Context.createDisplayContext), as the height depends on it.
 */
package com.android.systemui.statusbar.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.internal.policy.SystemBarUtils;

public class StatusBarWindowControllerImpl {
  private final Context mContext;

  public StatusBarWindowControllerImpl(Context context) {
    mContext = context;
  }

  /** rotation is one of Surface.ROTATION_0 .. ROTATION_270. */
  public WindowManager.LayoutParams getBarLayoutParamsForRotation(int rotation) {
    WindowManager.LayoutParams params =
        new WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            SystemBarUtils.getStatusBarHeightForRotation(mContext, rotation),
            WindowManager.LayoutParams.TYPE_STATUS_BAR,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
            PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP;
    params.setTitle("StatusBar");
    return params;
  }
}
