/*
 * Plain stand-in for System UI's NotificationShadeWindowControllerImpl: keeps the state of the
 * notification shade's window, here whether its panel is expanded.
 */
package com.android.systemui.shade;

public class NotificationShadeWindowControllerImpl {
  private boolean mPanelExpanded;

  public void setPanelExpanded(boolean isExpanded) {
    mPanelExpanded = isExpanded;
  }
}
