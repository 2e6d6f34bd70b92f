// Stand-in for the LSPosed framework, not the framework: it does the framework's work in small.
// It records hooks, runs a hooked call's hookers as a chain whose end invokes the original by
// reflection, keeps remote preferences as one SharedPreferences store per group, and loads the
// entries a module lists in META-INF/xposed/java_init.list.
package io.github.libxposed.standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalFramework {

    public static final int API_VERSION = 102;
    private static final String TAG = "LocalFramework";
    private static final String INIT_LIST = "META-INF/xposed/java_init.list";

    private static volatile String frameworkName = "LSPosed";
    private static final Map<Executable, List<Hook>> HOOKS = new ConcurrentHashMap<>();

    private LocalFramework() {
    }

    private static final class Hook {
        final String id;
        final XposedInterface.Hooker hooker;

        Hook(String id, XposedInterface.Hooker hooker) {
            this.id = id;
            this.hooker = hooker;
        }
    }

    public static String frameworkName() {
        return frameworkName;
    }

    /** "LSPatch" plays the embedded case, where the module is packed into the host. */
    public static void setFrameworkName(String name) {
        frameworkName = name;
    }

    // ---------------------------------------------------------------- hooks

    public static XposedInterface.HookBuilder builder(Executable origin) {
        if (origin == null) throw new IllegalArgumentException("origin is null");
        return new XposedInterface.HookBuilder() {
            String id;

            @Override
            public XposedInterface.HookBuilder setId(String id) {
                this.id = id;
                return this;
            }

            @Override
            public XposedInterface.HookBuilder setExceptionMode(XposedInterface.ExceptionMode mode) {
                return this;
            }

            @Override
            public XposedInterface.HookHandle intercept(XposedInterface.Hooker hooker) {
                HOOKS.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>()).add(new Hook(id, hooker));
                return new XposedInterface.HookHandle() {
                };
            }
        };
    }

    /** How many hookers are placed on this method or constructor. */
    public static int hookCount(Executable origin) {
        List<Hook> list = HOOKS.get(origin);
        return list == null ? 0 : list.size();
    }

    /** Every method and constructor that has a hooker. */
    public static Set<Executable> hooked() {
        return Collections.unmodifiableSet(HOOKS.keySet());
    }

    /** Forgets every hook, as a new process would. */
    public static void reset() {
        HOOKS.clear();
    }

    /**
     * Calls a method (or constructor, with a null receiver) the way a hooked process would: its
     * hookers run in the order they were placed, and the end of the chain invokes the original.
     */
    public static Object call(Executable origin, Object thisObject, Object... args) throws Throwable {
        List<Hook> hooks = HOOKS.get(origin);
        Object[] a = args == null ? new Object[0] : args;
        return new ChainImpl(origin, thisObject, hooks == null ? List.of() : new ArrayList<>(hooks), 0, a).run();
    }

    private static Object invokeOriginal(Executable origin, Object thisObject, Object[] args) throws Throwable {
        try {
            origin.setAccessible(true);
            if (origin instanceof Method) return ((Method) origin).invoke(thisObject, args);
            return ((Constructor<?>) origin).newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static final class ChainImpl implements XposedInterface.Chain {
        private final Executable origin;
        private final Object thisObject;
        private final List<Hook> hooks;
        private final int index;
        private final Object[] args;
        private boolean proceeded;
        private Object result;

        ChainImpl(Executable origin, Object thisObject, List<Hook> hooks, int index, Object[] args) {
            this.origin = origin;
            this.thisObject = thisObject;
            this.hooks = hooks;
            this.index = index;
            this.args = args;
        }

        Object run() throws Throwable {
            if (index >= hooks.size()) return invokeOriginal(origin, thisObject, args);
            Hook hook = hooks.get(index);
            try {
                return hook.hooker.intercept(this);
            } catch (Throwable t) {
                // The default mode is protective: a hooker's own failure is logged and the call goes on as if it were
                // not there; a failure of the original itself still reaches the caller.
                Log.w(TAG, "hooker " + hook.id + " threw on " + origin, t);
                if (proceeded) return result;
                return proceed();
            }
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            proceeded = true;
            result = new ChainImpl(origin, thisObject, hooks, index + 1, newArgs == null ? new Object[0] : newArgs).run();
            return result;
        }

        @Override
        public Object getArg(int i) {
            return args[i];
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Executable getExecutable() {
            return origin;
        }
    }

    // ---------------------------------------------------------------- remote preferences

    /** The store of one preference group, shared by the module app and the hooked side. */
    public static SharedPreferences store(String group) {
        Context ctx = currentApplication();
        if (ctx == null) throw new IllegalStateException("no application to keep remote preferences in");
        return ctx.getSharedPreferences("lsp_remote_" + group, Context.MODE_PRIVATE);
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The hooked side may read the module's settings, not write them. */
    public static SharedPreferences readOnly(SharedPreferences p) {
        return new SharedPreferences() {
            @Override public Map<String, ?> getAll() { return p.getAll(); }
            @Override public String getString(String k, String d) { return p.getString(k, d); }
            @Override public Set<String> getStringSet(String k, Set<String> d) { return p.getStringSet(k, d); }
            @Override public int getInt(String k, int d) { return p.getInt(k, d); }
            @Override public long getLong(String k, long d) { return p.getLong(k, d); }
            @Override public float getFloat(String k, float d) { return p.getFloat(k, d); }
            @Override public boolean getBoolean(String k, boolean d) { return p.getBoolean(k, d); }
            @Override public boolean contains(String k) { return p.contains(k); }
            @Override public Editor edit() { throw new UnsupportedOperationException("Read only implementation"); }
            @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
                p.registerOnSharedPreferenceChangeListener(l);
            }
            @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
                p.unregisterOnSharedPreferenceChangeListener(l);
            }
        };
    }

    // ---------------------------------------------------------------- loading

    /**
     * Loads the module entries named in java_init.list (found through moduleLoader) for one process
     * of one package, and calls onModuleLoaded then onPackageReady on each.
     */
    public static List<XposedModule> load(ClassLoader moduleLoader, String processName, String packageName,
                                          ClassLoader hostLoader, ApplicationInfo info) throws Exception {
        List<XposedModule> modules = new ArrayList<>();
        Set<String> names = new java.util.LinkedHashSet<>();
        Enumeration<URL> lists = moduleLoader.getResources(INIT_LIST);
        while (lists.hasMoreElements()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) names.add(line);
                }
            }
        }
        // A class path may list the same resource twice; each entry class is created once.
        for (String name : names) {
            modules.add((XposedModule) Class.forName(name, true, moduleLoader).getDeclaredConstructor().newInstance());
        }
        XposedModuleInterface.ModuleLoadedParam loaded = () -> processName;
        XposedModuleInterface.PackageReadyParam ready = new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() { return packageName; }
            @Override public ClassLoader getClassLoader() { return hostLoader; }
            @Override public ApplicationInfo getApplicationInfo() { return info; }
        };
        for (XposedModule m : modules) m.onModuleLoaded(loaded);
        for (XposedModule m : modules) m.onPackageReady(ready);
        return modules;
    }
}
