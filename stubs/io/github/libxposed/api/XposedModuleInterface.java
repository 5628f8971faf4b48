/*
 * Stand-in for the libxposed API's XposedModuleInterface: the callback the LSPosed host makes
 * when a package the module is scoped to is ready (XposedHost.packageReady does it here).
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    void onPackageReady(PackageReadyParam param);

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }
}
