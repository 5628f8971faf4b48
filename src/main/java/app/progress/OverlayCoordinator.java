/*
 * Merges the panel, quick settings, shade and shade window flags into one suspend state and pushes
 * it to every SpeedOverlayView held in views. Callers set the flags and then call syncSuspended;
 * overlays are refreshed only when the combined state changes.
 */
package app.progress;

import android.os.Handler;
import android.os.Looper;

import cv.nguoiquanli.notiksb.Hooks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

public final class OverlayCoordinator {
   public final StatusBarLayoutManager overlayHost;
   public final Hooks hooks;
   public final WeakHashMap views = new WeakHashMap();
   public final Handler handler = new Handler(Looper.getMainLooper());
   public boolean suspended;
   public boolean panelExpanded;
   public boolean qsExpanded;
   public boolean shadeOpen;
   public boolean shadeWindowExpanded;
   /**
    * Static mirror of suspended, readable without a coordinator reference; volatile makes writes
    * visible across threads.
    */
   public static volatile boolean anySuspended;

   public OverlayCoordinator(Hooks hooks, StatusBarLayoutManager overlayHost) {
      this.hooks = hooks;
      this.overlayHost = overlayHost;
   }

   public final void syncSuspended() {
      boolean suspend;
      // Suspends when any of the four flags is set.
      if (!this.panelExpanded && !this.qsExpanded && !this.shadeOpen && !this.shadeWindowExpanded) {
         suspend = false;
      } else {
         suspend = true;
      }

      if (this.suspended != suspend) {
         this.suspended = suspend;
         anySuspended = suspend;
         // Iterating over a copy means changes to the map during refresh cannot disturb the loop.
         Iterator iterator = (new ArrayList(this.views.values())).iterator();

         while(iterator.hasNext()) {
            SpeedOverlayView view = (SpeedOverlayView)iterator.next();
            view.suspended = suspend;
            view.refresh();
         }

      }
   }
}
