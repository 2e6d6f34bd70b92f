package org.welnenix.tgeo

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import io.github.libxposed.api.XposedModule
import io.github.libxposed.standin.LocalFramework
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.welnenix.core.FloatingConfig
import org.welnenix.core.HostPrefs
import org.welnenix.geoassist.HostInfo

/** Puts the tgeo statics a test reads through back to a new process's state (they outlive a test's Application). */
internal object Fresh {

    fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }

    fun process(): XposedModule {
        LocalFramework.setFrameworkName("LSPosed")
        framework(null)
        val m = object : XposedModule() {}
        H.module = m
        for (f in arrayOf("remoteCache", "localCache")) field(Cfg::class.java, f).set(null, null)
        field(Cfg::class.java, "embState").set(null, -1)
        Cfg.resetBackend()
        field(org.welnenix.core.App::class.java, "context").set(null, null)
        field(HostPrefs::class.java, "remembered").set(null, null)
        field(App::class.java, "app").set(null, null)
        return m
    }

    /** The framework the entry recorded; FloatingConfig keeps its embedded answer per process, so it asks afresh. */
    fun framework(name: String?) {
        HostInfo.framework = name
        field(FloatingConfig::class.java, "embedded").set(null, -1)
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The host's Application as its process would create it: its own package name. */
    fun hostApp(pkg: String): Application {
        val base = object : ContextWrapper(app) { override fun getPackageName() = pkg }
        return Application().also {
            Application::class.java.getDeclaredMethod("attach", Context::class.java).apply { isAccessible = true }.invoke(it, base)
        }
    }
}
