/*
 * Plain stand-in for System UI's ShadeExpansionStateManager: keeps the shade's expansion state:
 * how far the panel is pulled down, whether quick settings are expanded, and the panel state.
 */
package com.android.systemui.shade;

public class ShadeExpansionStateManager {
  private float mFraction;
  private boolean mExpanded;
  private boolean mTracking;
  private boolean mQsExpanded;
  /** 0 closed, 1 opening, 2 open. */
  private int mState;

  /** fraction 0 (closed) to 1 (fully pulled down); tracking while the finger drags the panel. */
  public void onPanelExpansionChanged(float fraction, boolean expanded, boolean tracking) {
    mFraction = fraction;
    mExpanded = expanded;
    mTracking = tracking;
  }

  public void onQsExpansionChanged(boolean qsExpanded) {
    mQsExpanded = qsExpanded;
  }

  public void updateState(int state) {
    mState = state;
  }
}
