/*
 * Hooks the toolbox data that AutoNavi 15.21 loads at boot, so that AmapData.toolbox can rewrite
 * it using the number of slots the host sent. install does its work at most once, after the
 * version check. The interceptor hands back the host's own object when the result is not a
 * JSONObject or the rewrite throws. Slots are read as consecutive id0, id1, … keys, and
 * countSlots, dump and added all walk them that way.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

import java.util.HashSet

import kotlin.jvm.JvmStatic

import org.json.JSONObject
import org.welnenix.core.Compatibility

/**
 * Toolbox data for AutoNavi 15.21: rewrites the host's boot toolbox data and logs the slots before and after.
 */
object AmapToolbox1521 {
    private const val VERSION_PREFIX = "15.21"

    @Volatile
    private var installed = false

    @JvmStatic
    fun matches(cl: ClassLoader): Boolean {
        val p = Compatibility.packageInfo(cl, "com.autonavi.minimap")
        return p?.versionName?.startsWith(VERSION_PREFIX) == true
    }

    @JvmStatic
    fun install(cl: ClassLoader) {
        if (!matches(cl)) return
        if (installed) return
        // The flag is set before the class lookup, so a missing preloader is not looked up again
        // on later calls.
        installed = true
        val preloader = H.cls(cl, "com.autonavi.bundle.amaphome.impl.BootBizDataPreloaderImpl")
        if (preloader == null) {
            H.log("event=tools1521_miss what=BootBizDataPreloaderImpl")
            return
        }
        H.hookSig(preloader, "getToolboxData", "amap_tool_boot_1521b", object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                val result = chain.proceed()
                if (result !is JSONObject) return result
                return try {
                    val hostSlots = hostSlots(result)
                    val out = AmapData.toolbox(result, AmapData.CURRENT, true, hostSlots)
                    val before = countSlots(result)
                    val after = countSlots(out)
                    H.log("event=tools1521_before ${dump(result)}")
                    H.log("event=tools1521_after ${dump(out)}")
                    // A changed slot count is logged as a filter. When the counts are equal but
                    // out differs from result, the change is logged as an injection along with how
                    // many ids are new.
                    if (after != before) {
                        H.log("event=tools1521_filter before=$before after=$after slots=$hostSlots ids=${AmapData.slotIds(out)}")
                    } else if (out != result) {
                        H.log("event=tools1521_inject added=${added(result, out)} slots=$hostSlots")
                    }
                    out
                } catch (t: Throwable) {
                    H.log("event=tools1521_filter_failed err=${t.javaClass.simpleName}")
                    result
                }
            }
        })
        H.log("event=tools1521_install version=$VERSION_PREFIX")
    }

    private fun hostSlots(o: JSONObject?): Int {
        val n = countSlots(o)
        // A result with no id0 key still gets 15 slots to fill.
        return if (n > 0) n else 15
    }

    private fun countSlots(o: JSONObject?): Int {
        var n = 0
        // Counting stops at the first missing key or at 64. For example, keys id0, id1, id2 and
        // id4 give 3, and null gives 0.
        while (n < 64 && o != null && o.has("id$n")) n++
        return n
    }

    private fun dump(o: JSONObject?): String {
        val sb = StringBuilder("items=[")
        if (o != null) {
            var i = 0
            // At most 32 slots are printed, each as index:id/size/name, and optString gives empty
            // text for a missing field.
            while (i < 32 && o.has("id$i")) {
                if (i > 0) sb.append(" | ")
                sb.append(i).append(':')
                    .append(o.optString("id$i")).append('/')
                    .append(o.optString("size$i")).append('/')
                    .append(o.optString("name$i"))
                i++
            }
        }
        return sb.append(']').toString()
    }

    private fun added(before: JSONObject, after: JSONObject): Int {
        val old = HashSet<String>()
        var i = 0
        while (i < countSlots(before)) {
            old.add(before.optString("id$i"))
            i++
        }
        var n = 0
        i = 0
        while (i < countSlots(after)) {
            val id = after.optString("id$i")
            // Empty ids are not counted, so a slot without an id is never reported as added.
            if (id.isNotEmpty() && !old.contains(id)) n++
            i++
        }
        return n
    }
}
