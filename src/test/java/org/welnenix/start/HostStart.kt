package org.welnenix.start

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import io.github.libxposed.standin.LocalFramework
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The hooked side's start: plays LSPosed's part and no more. For each host package and process it
 * loads the module entry from java_init.list through the framework stand-in, lets the host's
 * Application start through it and resumes an activity; it prints what the module placed and
 * logged, and saves the resumed screen under target/. Each process runs in a JVM of its own:
 *
 *     mvn -B test -Dtest='HostStart*' -DreuseForks=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class HostStart(private val pkg: String, private val process: String) {

    /** The framework's name; "LSPatch" plays the module packed into the host (the embedded build). */
    protected open val framework: String? = null

    @Test
    fun start() {
        val cl = javaClass.classLoader!!
        framework?.let { LocalFramework.setFrameworkName(it) }
        val info = ApplicationInfo().apply { packageName = pkg; dataDir = File("target/host-data/$pkg").absolutePath }
        val entries = LocalFramework.load(cl, process, pkg, cl, info)
        val app = org.welnenix.tgeo.Fresh.hostApp(pkg)
        val instr = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
        LocalFramework.call(instr, Instrumentation(), app)
        val controller = Robolectric.buildActivity(Activity::class.java).create().start().postCreate(null)
        val activity = controller.get()
        LocalFramework.call(Activity::class.java.getDeclaredMethod("onResume"), activity)
        controller.visible()
        val hooks = LocalFramework.hooked().sumOf { LocalFramework.hookCount(it) }
        println("== $process: entries=${entries.map { it.javaClass.simpleName }} " +
            "hooks placed=$hooks on ${LocalFramework.hooked().size} methods")
        ShadowLog.getLogs().filter { it.tag.startsWith("NK") && it.type >= Log.INFO }
            .forEach { println("   ${it.tag}: ${it.msg}") }
        save(activity, "target/host-${process.replace(':', '_')}${framework?.let { "-$it" } ?: ""}.png")
    }

    private fun save(activity: Activity, path: String) {
        val root = activity.window.decorView
        val w = root.width.takeIf { it > 0 } ?: 1080
        val h = root.height.takeIf { it > 0 } ?: 1920
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File(path).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screen saved: $path")
    }
}

class HostStart1Amap : HostStart("com.autonavi.minimap", "com.autonavi.minimap")
class HostStart2AmapWidget : HostStart("com.autonavi.minimap", "com.autonavi.minimap:widgetProvider")
class HostStart3AmapLocation : HostStart("com.autonavi.minimap", "com.autonavi.minimap:locationservice")
class HostStart4Tmap : HostStart("com.tencent.map", "com.tencent.map")
class HostStart5Baidu : HostStart("com.baidu.BaiduMap", "com.baidu.BaiduMap")
class HostStart6Self : HostStart("org.welnenix.geoassist", "org.welnenix.geoassist")
class HostStart7AmapEmbedded : HostStart("com.autonavi.minimap", "com.autonavi.minimap") {
    override val framework: String? = "LSPatch"
}
