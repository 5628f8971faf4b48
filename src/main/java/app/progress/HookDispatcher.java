/*
 * Xposed hooker that forwards each intercepted call to one of three static Hooks handlers chosen
 * by kind and returns that handler's result; any kind other than 0 or 1 goes to
 * interceptIsExpanded.
 */
package app.progress;

import cv.nguoiquanli.notiksb.Hooks;

import io.github.libxposed.api.XposedInterface;

public final class HookDispatcher implements XposedInterface.Hooker {
    public final int kind;
    public final Hooks hooks;

    public HookDispatcher(Hooks hooks, int kind) {
        this.kind = kind;
        this.hooks = hooks;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        return switch (kind) {
            case 0 -> Hooks.interceptAttach(hooks, chain);
            case 1 -> Hooks.interceptIsDismissable(hooks, chain);
            default -> Hooks.interceptIsExpanded(hooks, chain);
        };
    }
}
