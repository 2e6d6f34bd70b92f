// Stand-in for the LSPosed framework's libxposed service, not the framework: what the module app
// gets once it is bound. Its remote preferences are the same store the hooked side reads.
package io.github.libxposed.service;

import android.content.SharedPreferences;

import io.github.libxposed.standin.LocalFramework;

public class XposedService {

    XposedService() {
    }

    public SharedPreferences getRemotePreferences(String group) {
        return LocalFramework.store(group);
    }
}
