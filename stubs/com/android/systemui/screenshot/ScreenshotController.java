/*
 * Plain stand-in for System UI's ScreenshotController: takes the screenshots the user asks for;
 * here it keeps the last one it was handed.
 */
package com.android.systemui.screenshot;

import android.graphics.Bitmap;

public class ScreenshotController {
  private Bitmap mLastScreenshot;

  public void handleScreenshot(Bitmap screenshot) {
    mLastScreenshot = screenshot;
  }
}
