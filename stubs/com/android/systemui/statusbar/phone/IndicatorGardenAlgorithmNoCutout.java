/*
 * Plain stand-in for System UI's IndicatorGardenAlgorithmNoCutout: computes the status bar's side
 * paddings, in px, for a display without a cutout from its inputProperties.
 */
package com.android.systemui.statusbar.phone;

public class IndicatorGardenAlgorithmNoCutout {
  private final IndicatorGardenInputProperties inputProperties;

  public IndicatorGardenAlgorithmNoCutout(IndicatorGardenInputProperties inputProperties) {
    this.inputProperties = inputProperties;
  }

  public int calculateLeftPadding() {
    return Math.round(inputProperties.leftPaddingDp * inputProperties.density);
  }

  public int calculateRightPadding() {
    return Math.round(inputProperties.rightPaddingDp * inputProperties.density);
  }
}
