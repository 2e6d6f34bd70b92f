// Stand-in for the LSPosed framework's libxposed API (io.github.libxposed.api), not the framework:
// only the members this module calls. Hooks are recorded by LocalFramework and run as a chain when
// a hooked method is called through LocalFramework.call.
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** One call of a hooked method, as handed to each hooker in turn. */
    interface Chain {
        Object proceed() throws Throwable;

        /** Goes on down the chain with other arguments (an array, not varargs). */
        Object proceed(Object[] args) throws Throwable;

        Object getArg(int index);

        List<Object> getArgs();

        Object getThisObject();

        Executable getExecutable();
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    enum ExceptionMode { DEFAULT }

    interface HookBuilder {
        HookBuilder setId(String id);

        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
    }

    HookBuilder hook(Executable origin);

    String getFrameworkName();

    int getApiVersion();

    SharedPreferences getRemotePreferences(String group);
}
