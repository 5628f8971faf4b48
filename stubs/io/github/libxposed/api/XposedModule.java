/*
 * Stand-in for the libxposed API's XposedModule: the base class of a module's entry class,
 * created by the host with no arguments; hook() starts a hook on a Method or Constructor, which
 * XposedHost records and runs.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedModuleInterface {
    public XposedInterface.HookBuilder hook(Executable origin) {
        return XposedHost.builder(origin);
    }
}
