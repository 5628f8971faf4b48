/*
 * Plain stand-in for System UI's NotificationIconContainerStatusBarViewModel: tells the status
 * bar's notification icon container how many icons it may show (maxIcons).
 */
package com.android.systemui.statusbar.notification.icon.ui.viewmodel;

public class NotificationIconContainerStatusBarViewModel {
  private int maxIcons;

  public NotificationIconContainerStatusBarViewModel(int maxIcons) {
    this.maxIcons = maxIcons;
  }

  public int getMaxIcons() {
    return maxIcons;
  }
}
