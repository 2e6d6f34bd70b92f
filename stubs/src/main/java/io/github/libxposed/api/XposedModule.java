// Stand-in for the LSPosed framework's libxposed API, not the framework: the base class of a
// module entry. Its framework calls go to LocalFramework.
package io.github.libxposed.api;

import android.content.SharedPreferences;

import io.github.libxposed.standin.LocalFramework;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    public XposedModule() {
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return LocalFramework.builder(origin);
    }

    @Override
    public String getFrameworkName() {
        return LocalFramework.frameworkName();
    }

    @Override
    public int getApiVersion() {
        return LocalFramework.API_VERSION;
    }

    /** The module's settings as the hooked side sees them: read-only. */
    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return LocalFramework.readOnly(LocalFramework.store(group));
    }
}
