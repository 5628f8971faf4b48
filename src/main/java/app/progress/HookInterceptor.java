/*
 * Xposed hook bodies that forward state from hooked calls to an OverlayCoordinator. Every kind
 * first calls chain.proceed(), so the hooked method runs unchanged, and returns its result
 * untouched. Afterwards the arguments are read, and a task is posted to the coordinator's handler.
 * Coordinator state therefore changes on the handler's thread and never inside the hooked call. If
 * proceed throws, nothing is posted.
 */
package app.progress;

import android.view.View;

import io.github.libxposed.api.XposedInterface;

import app.common.MessageTask;

public final class HookInterceptor implements XposedInterface.Hooker {
    public final int kind;
    public final OverlayCoordinator owner;

    public HookInterceptor(OverlayCoordinator overlayCoordinator, int i) {
        this.kind = i;
        this.owner = overlayCoordinator;
    }

    @Override // io.github.libxposed.api.XposedInterface.Hooker
    public final Object intercept(XposedInterface.Chain chain) {
        switch (this.kind) {
            case 0:
                Object proceed = chain.proceed();
                Object arg = chain.getArg(0);
                Object arg2 = chain.getArg(1);
                // Both types are checked, so a null or differently typed argument skips the post.
                if ((arg instanceof Float) && (arg2 instanceof Boolean)) {
                    OverlayCoordinator overlayCoordinator = this.owner;
                    overlayCoordinator.handler.post(new SettingSaveTask(overlayCoordinator, (Boolean) arg2, (Float) arg, 1));
                }
                return proceed;
            case 1:
                Object proceed2 = chain.proceed();
                Object arg3 = chain.getArg(0);
                if (arg3 instanceof Boolean) {
                    OverlayCoordinator overlayCoordinator2 = this.owner;
                    // StateRunnable kind 2 stores the value as qsExpanded.
                    overlayCoordinator2.handler.post(new StateRunnable(overlayCoordinator2, (Boolean) arg3, 2));
                }
                return proceed2;
            case 2:
                Object proceed3 = chain.proceed();
                Object arg4 = chain.getArg(0);
                if (arg4 instanceof Integer) {
                    OverlayCoordinator overlayCoordinator3 = this.owner;
                    // StateRunnable kind 1 stores shadeOpen as value != 0.
                    overlayCoordinator3.handler.post(new StateRunnable(overlayCoordinator3, (Integer) arg4, 1));
                }
                return proceed3;
            case 3:
                Object proceed4 = chain.proceed();
                Object arg5 = chain.getArg(0);
                if (arg5 instanceof Boolean) {
                    OverlayCoordinator overlayCoordinator4 = this.owner;
                    // StateRunnable kind 0 stores the value as shadeWindowExpanded.
                    overlayCoordinator4.handler.post(new StateRunnable(overlayCoordinator4, (Boolean) arg5, 0));
                }
                return proceed4;
            default:
                Object proceed5 = chain.proceed();
                // The hooked instance is passed on as the view for MessageTask kind 3.
                View view = (View) chain.getThisObject();
                OverlayCoordinator overlayCoordinator5 = this.owner;
                overlayCoordinator5.handler.post(new MessageTask(overlayCoordinator5, 3, view));
                return proceed5;
        }
    }
}
