/*
 * Plain stand-in for the input of System UI's indicator garden algorithms: the display density
 * and the side paddings, in dp, that the algorithms turn into px.
 */
package com.android.systemui.statusbar.phone;

public class IndicatorGardenInputProperties {
  public final float density;
  public final int leftPaddingDp;
  public final int rightPaddingDp;

  public IndicatorGardenInputProperties(float density, int leftPaddingDp, int rightPaddingDp) {
    this.density = density;
    this.leftPaddingDp = leftPaddingDp;
    this.rightPaddingDp = rightPaddingDp;
  }
}
