/*
 * What ActiveListener last saw of one notification's progress: its label, start and update times,
 * and when it was first seen or last changed.
 */
package app.progress;

public final class ProgressState {
  public String label;
  public long startTime;
  public long updateTime;
  public long changedTime;
}
