/*
 * One progress candidate built by NotificationProgress from a posted notification: what is
 * published (package, kind, position, max, timing, colours) and what ActiveListener ranks it by
 * (freshness, priority, order, and the start time, update time and label its freshness test
 * compares).
 */
package app.progress;

public final class ProgressInfo {
  public String packageName;
  public String kind;
  public String label;
  /** 2 for a download, 1 for a timer, 0 for media. */
  public int priority;
  public long order;
  public long startTime;
  public long updateTime;
  public int color;
  public int iconColor;
  public long max;
  public long position;
  public long expires;
  public long updated;
  public float speed;
  public boolean fresh;
}
