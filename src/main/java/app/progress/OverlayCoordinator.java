/*
 * Merges screen, keyguard, notification-shade and doze flags into one suspend state and pushes it
 * to every SpeedOverlayView held in views. Callers set the flags and then call syncActive;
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
   public boolean active;
   public boolean screenOn;
   public boolean keyguardLocked;
   public boolean notificationShade;
   public boolean dozing;
   /**
    * Static mirror of active, readable without a coordinator reference; volatile makes writes
    * visible across threads.
    */
   public static volatile boolean anyActive;

   public OverlayCoordinator(Hooks hooks, StatusBarLayoutManager overlayHost) {
      this.hooks = hooks;
      this.overlayHost = overlayHost;
   }

   public final void syncActive() {
      boolean suspend;
      // Suspends when any of the four flags is set.
      if (!this.screenOn && !this.keyguardLocked && !this.notificationShade && !this.dozing) {
         suspend = false;
      } else {
         suspend = true;
      }

      if (this.active != suspend) {
         this.active = suspend;
         anyActive = suspend;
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
