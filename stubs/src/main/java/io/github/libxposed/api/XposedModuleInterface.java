// Stand-in for the LSPosed framework's libxposed API, not the framework: the callback parameters
// that LocalFramework hands to a module entry.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();

        ApplicationInfo getApplicationInfo();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
