/*
 * Plain stand-in for System UI's BatteryMeterView: the status bar's battery icon, a view that
 * draws its SamsungBatteryMeterDrawable at the drawable's intrinsic size, centred vertically.
 */
package com.android.systemui.battery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the battery drawable itself, vertically centred at its intrinsic size, with no percentage
 * text, unlike System UI's BatteryMeterView, a LinearLayout holding the drawable in an ImageView.
 */
public class BatteryMeterView extends View {
  private final SamsungBatteryMeterDrawable mDrawable;

  public BatteryMeterView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mDrawable = new SamsungBatteryMeterDrawable(context);
    mDrawable.setCallback(this);
  }

  /** level in percent, 0 to 100. */
  public void setBatteryLevel(int level) {
    mDrawable.setBatteryLevel(level);
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    return who == mDrawable || super.verifyDrawable(who);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(
        resolveSize(mDrawable.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
        resolveSize(mDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int top = (getHeight() - mDrawable.getIntrinsicHeight()) / 2;
    mDrawable.setBounds(getPaddingLeft(), top,
        getPaddingLeft() + mDrawable.getIntrinsicWidth(), top + mDrawable.getIntrinsicHeight());
    mDrawable.draw(canvas);
  }
}
