/*
 * Marks a Hooks instance dirty on content changes. Mode 0 sets dirty. Any other mode sets
 * expandDirty, clears the expand field on rows that are no longer selected, and drops those rows
 * from changedExpandFlags.
 */
package app.progress;

import java.util.Iterator;

public final class HooksObserver extends android.database.ContentObserver {public final int mode; public final cv.nguoiquanli.notiksb.Hooks hooks;
public HooksObserver(cv.nguoiquanli.notiksb.Hooks hooks, android.os.Handler handler,int mode){
  super(handler);
  this.mode=mode;
  this.hooks=hooks;
}
  @Override public final void onChange(boolean selfChange) {
    switch(mode){
      case 0:
      hooks.dirty = true;
      return;
      default:
      hooks.expandDirty = true;
      // Holding the map's lock while removing through the iterator avoids a
      // ConcurrentModificationException.
      synchronized (hooks.changedExpandFlags) {
        // Restore the expand flag on rows that are no longer selected.
        for (Iterator<android.view.View> iterator =
                hooks.changedExpandFlags.keySet().iterator();
            iterator.hasNext(); ) {
          android.view.View row = iterator.next();
          // Null keys and still-selected rows stay in the map.
          if (row == null || hooks.selected(row)) continue;
          iterator.remove();
          try {
            java.lang.reflect.Field field =
                cv.nguoiquanli.notiksb.Hooks.findField(row, "mEnableNonGroupedNotificationExpand");
            // Rows without the field are skipped. Errors are logged per row, so the loop goes on.
            if (field != null) field.setBoolean(row, false);
          } catch (Throwable e) {
            android.util.Log.e("Notik", "restore expand flag", e);
          }
        }
      }
      
    }
  }
}
