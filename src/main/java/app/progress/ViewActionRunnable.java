/*
 * Runnable posted to a ProgressOverlay's handler that calls attachToRoot on the view for action 0
 * and attachToView for any other action.
 */
package app.progress;

import android.view.View;

public final class ViewActionRunnable implements Runnable {
   public final int action;
   public final ProgressOverlay target;
   public final View view;

   public ViewActionRunnable(ProgressOverlay target, View view, int action) {
      this.action = action;
      this.target = target;
      this.view = view;
   }

   @Override
   public final void run() {
      switch(this.action) {
      case 0:
         this.target.attachToRoot(this.view);
         break;
      default:
         this.target.attachToView(this.view);
      }

   }
}
