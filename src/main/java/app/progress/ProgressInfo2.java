/*
 * Holds a label together with start, update and expiry times for one progress entry.
 */
package app.progress;

public final class ProgressInfo2 {
  public String label;
  public long startTime;
  public long updateTime;
  public long expiryTime;
}
