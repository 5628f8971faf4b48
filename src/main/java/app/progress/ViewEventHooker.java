/*
 * Xposed hooker whose kind picks what happens after the hooked method runs. Kind 0 posts
 * attachToView for the hooked view, kind 2 posts attachToRoot, kind 1 reschedules the target's
 * refreshTask, and any other kind reads three int arguments. Every kind runs the original method
 * first and returns its result unchanged.
 */
package app.progress;

import android.view.View;

import io.github.libxposed.api.XposedInterface;

public final class ViewEventHooker implements XposedInterface.Hooker {
   public final int kind;
   public final ProgressOverlay target;

   public ViewEventHooker(ProgressOverlay target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object intercept(XposedInterface.Chain interceptorChain) {
      Object result;
      switch(this.kind) {
      case 0:
         result = interceptorChain.proceed();
         this.target.handler.post(new ViewActionRunnable(this.target, (View)interceptorChain.getThisObject(), 1));
         return result;
      case 1:
         result = interceptorChain.proceed();
         // Removing before posting leaves one pending run, so a burst of calls delays the refresh
         // until 2.5 s after the last one.
         this.target.handler.removeCallbacks(this.target.refreshTask);
         this.target.handler.postDelayed(this.target.refreshTask, 2500L);
         return result;
      case 2:
         result = interceptorChain.proceed();
         this.target.handler.post(new ViewActionRunnable(this.target, (View)interceptorChain.getThisObject(), 0));
         return result;
      default:
         result = interceptorChain.proceed();
         // The first three arguments must be ints; DisplayCheckTask is posted only when the second
         // equals 1, using the first and third.
         int argsX = (int)interceptorChain.getArg(0);
         int argsY = (int)interceptorChain.getArg(1);
         int argsZ = (int)interceptorChain.getArg(2);
         if (argsY == 1) {
            this.target.handler.post(new DisplayCheckTask(this.target, argsX, argsZ));
         }

         return result;
      }
   }
}
