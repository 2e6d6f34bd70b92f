package org.welnenix.core;

import io.github.libxposed.api.XposedModule;

public final class FloatingHooks {

    /**
     * Private constructor prevents instances; the class exposes only static install.
     */
    private FloatingHooks() {
    }

    public static void install(XposedModule module, String packageName, boolean enabled) {
    }

}
