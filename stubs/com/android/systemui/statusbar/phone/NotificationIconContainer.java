/*
 * Plain stand-in for System UI's NotificationIconContainer: lays its notification icons out in
 * one row through translationX, showing at most mMaxStaticIcons of them and hiding the ones that
 * overflow the row's width (mActualLayoutWidth when set, else the view's width).
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class NotificationIconContainer extends ViewGroup {
  private int mMaxStaticIcons = 4;
  /** Width the row may use; -1 means the view's own width. */
  private int mActualLayoutWidth = -1;
  /** Per child, as last calculated: its x in this view and whether it is shown. */
  private float[] mIconX = new float[0];
  private boolean[] mIconShown = new boolean[0];

  public NotificationIconContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setActualLayoutWidth(int width) {
    mActualLayoutWidth = width;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = getPaddingLeft() + getPaddingRight();
    int height = 0;
    for (int index = 0; index < getChildCount(); index++) {
      View icon = getChildAt(index);
      measureChild(icon, widthMeasureSpec, heightMeasureSpec);
      width += icon.getMeasuredWidth();
      height = Math.max(height, icon.getMeasuredHeight());
    }
    setMeasuredDimension(
        resolveSize(width, widthMeasureSpec),
        resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  /** Every icon is laid out at the start, vertically centred; the icon states place them. */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    for (int index = 0; index < getChildCount(); index++) {
      View icon = getChildAt(index);
      int iconTop = (bottom - top - icon.getMeasuredHeight()) / 2;
      icon.layout(getPaddingLeft(), iconTop,
          getPaddingLeft() + icon.getMeasuredWidth(), iconTop + icon.getMeasuredHeight());
    }
    calculateIconXTranslations();
    applyIconStates();
  }

  public int getMaxVisibleIcons(int childCount) {
    return Math.min(childCount, mMaxStaticIcons);
  }

  /** An icon past the visible limit goes to the overflow when there are more icons than that. */
  public boolean shouldForceOverflow(int index, int maxVisibleIcons, int childCount) {
    return childCount > maxVisibleIcons && index >= maxVisibleIcons;
  }

  /** An icon placed at translationX overflows when it would end past layoutEnd. */
  public boolean isOverflowing(float translationX, float iconWidth, float layoutEnd) {
    return translationX + iconWidth > layoutEnd;
  }

  /** Places the icons one after another; from the first that overflows on, none is shown. */
  public void calculateIconXTranslations() {
    int count = getChildCount();
    mIconX = new float[count];
    mIconShown = new boolean[count];
    int maxVisibleIcons = getMaxVisibleIcons(count);
    float layoutEnd = (mActualLayoutWidth >= 0 ? mActualLayoutWidth : getWidth()) - getPaddingRight();
    float x = getPaddingLeft();
    boolean overflowing = false;
    for (int index = 0; index < count; index++) {
      View icon = getChildAt(index);
      overflowing = overflowing
          || shouldForceOverflow(index, maxVisibleIcons, count)
          || isOverflowing(x, icon.getWidth(), layoutEnd);
      mIconX[index] = x;
      mIconShown[index] = !overflowing;
      if (!overflowing) {
        x += icon.getWidth();
      }
    }
  }

  /** Moves each icon to its calculated x and shows or hides it. */
  public void applyIconStates() {
    for (int index = 0; index < Math.min(getChildCount(), mIconX.length); index++) {
      View icon = getChildAt(index);
      icon.setTranslationX(mIconX[index] - icon.getLeft());
      icon.setVisibility(mIconShown[index] ? VISIBLE : INVISIBLE);
    }
  }
}
