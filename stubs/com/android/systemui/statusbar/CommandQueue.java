/*
 * Plain stand-in for System UI's CommandQueue: receives the system's status bar commands; here
 * the window state (shown, hiding, hidden) of each bar window on each display.
 */
package com.android.systemui.statusbar;

import android.util.SparseArray;
import android.util.SparseIntArray;

public class CommandQueue {
  /** Per display, per window (1 = the status bar), its last state (0 = shown). */
  private final SparseArray<SparseIntArray> mWindowStates = new SparseArray<>();

  public void setWindowState(int displayId, int window, int state) {
    SparseIntArray windows = mWindowStates.get(displayId);
    if (windows == null) {
      windows = new SparseIntArray();
      mWindowStates.put(displayId, windows);
    }
    windows.put(window, state);
  }
}
