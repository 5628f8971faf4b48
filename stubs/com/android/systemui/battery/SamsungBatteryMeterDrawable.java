/*
 * Plain stand-in for System UI's SamsungBatteryMeterDrawable: a battery outline with a terminal
 * cap, filled up to the battery level, drawn at intrinsicWidth x intrinsicHeight px (24 x 14 dp
 * by default) from its bounds' top-left corner; resizeDrawable lays the shape out again from those
 * two fields.
 */
package com.android.systemui.battery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class SamsungBatteryMeterDrawable extends Drawable {
  private int intrinsicWidth;
  private int intrinsicHeight;
  private int mLevel = 100;
  private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** Shape as laid out by resizeDrawable, for mLaidOutWidth x mLaidOutHeight. */
  private final RectF mBody = new RectF();
  private final RectF mTerminal = new RectF();
  private int mLaidOutWidth = -1;
  private int mLaidOutHeight = -1;

  public SamsungBatteryMeterDrawable(Context context) {
    float density = context.getResources().getDisplayMetrics().density;
    intrinsicWidth = Math.round(24 * density);
    intrinsicHeight = Math.round(14 * density);
    mFramePaint.setColor(Color.WHITE);
    mFramePaint.setStyle(Paint.Style.STROKE);
    mFillPaint.setColor(Color.WHITE);
    resizeDrawable();
  }

  /** level in percent, 0 to 100. */
  public void setBatteryLevel(int level) {
    mLevel = Math.max(0, Math.min(100, level));
    invalidateSelf();
  }

  /** The body takes all but a terminal of a tenth of the width; the stroke is a tenth of the height. */
  private void resizeDrawable() {
    mLaidOutWidth = intrinsicWidth;
    mLaidOutHeight = intrinsicHeight;
    float stroke = Math.max(1f, intrinsicHeight / 10f);
    float terminal = intrinsicWidth / 10f;
    mFramePaint.setStrokeWidth(stroke);
    mBody.set(stroke / 2, stroke / 2, intrinsicWidth - terminal - stroke / 2, intrinsicHeight - stroke / 2);
    mTerminal.set(intrinsicWidth - terminal, intrinsicHeight / 3f, intrinsicWidth, intrinsicHeight * 2 / 3f);
  }

  @Override
  public void draw(Canvas canvas) {
    if (mLaidOutWidth != intrinsicWidth || mLaidOutHeight != intrinsicHeight) {
      resizeDrawable();
    }
    Rect bounds = getBounds();
    float stroke = mFramePaint.getStrokeWidth();
    canvas.save();
    canvas.translate(bounds.left, bounds.top);
    canvas.drawRoundRect(mBody, stroke, stroke, mFramePaint);
    canvas.drawRect(mTerminal, mFillPaint);
    float inner = mBody.width() - stroke * 2;
    canvas.drawRect(mBody.left + stroke, mBody.top + stroke,
        mBody.left + stroke + inner * mLevel / 100f, mBody.bottom - stroke, mFillPaint);
    canvas.restore();
  }

  @Override
  public int getIntrinsicWidth() {
    return intrinsicWidth;
  }

  @Override
  public int getIntrinsicHeight() {
    return intrinsicHeight;
  }

  @Override
  public void setAlpha(int alpha) {
    mFramePaint.setAlpha(alpha);
    mFillPaint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    mFramePaint.setColorFilter(colorFilter);
    mFillPaint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
