/*
 * Stand-in for the libxposed API's XposedInterface (the LSPosed host's interface to a module):
 * the hook types a module uses. A hooker's intercept sees the call through its Chain; proceed()
 * runs the rest of the chain (the next hooker, the original last) with the call's arguments.
 * Nothing here throws checked exceptions; XposedHost is what runs a hooked call.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedInterface {
    /**
     * What happens when a hooker throws. PROTECTIVE: the throw is logged and the call goes on as
     * if that hooker were absent. DEFAULT and PASSTHROUGH: the throw reaches the caller.
     */
    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    interface Hooker {
        Object intercept(Chain chain);
    }

    interface Chain {
        /** Runs the rest of the chain with the call's arguments; null for a constructor. */
        Object proceed();

        /** The receiver; for a constructor, the new object once the original has run, else null. */
        Object getThisObject();

        Object getArg(int index);

        List<Object> getArgs();
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        /** Registers the hooker on the member, after the hookers registered before it. */
        void intercept(Hooker hooker);
    }
}
