/*
 * Forces the classic voice path in CloudController when the "voice_classic" setting is visible,
 * choosing the hook point by the AutoNavi version name. Each branch checks the method's signature
 * before hooking. Missing package info, a missing class or method, or a mismatched return type
 * leaves the host unhooked, and versions other than 17.02 and 17.03 get no hook.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

import java.lang.reflect.Modifier

import kotlin.jvm.JvmStatic

import org.welnenix.core.Compatibility

/**
 * Versioned voice anchors: 17.02 uses (int,String) CloudController.b; 17.03 uses static boolean CloudController.g.
 */
object AmapVoiceCompat {
    @JvmStatic
    fun install(cl: ClassLoader) {
        val info = Compatibility.packageInfo(cl, "com.autonavi.minimap") ?: return
        val ver = info.versionName ?: return
        val cloud = H.cls(cl, "com.autonavi.bundle.vui.util.CloudController") ?: return

        if (ver.startsWith("17.03.")) {
            val g = H.method(cloud, "g")
            if (g != null && g.returnType == java.lang.Boolean.TYPE && Modifier.isStatic(g.modifiers)) {
                H.hookSig(cloud, "g", "amap_voice_classic_v3", object : XposedInterface.Hooker {
                    override fun intercept(chain: XposedInterface.Chain): Any? {
                        if (Config.visible("voice_classic")) return false
                        return chain.proceed()
                    }
                })
            }
            // 17.03 returns here even when g does not match, so the 17.02 hook point is never
            // tried on it.
            return
        }

        if (!ver.startsWith("17.02.")) return
        val method = H.method(cloud, "b", Integer.TYPE, String::class.java) ?: return
        if (method.returnType != Integer.TYPE) return
        H.hookSig(cloud, "b", "amap_voice_classic", object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                // Only the "vui_llm_switch_new" key is answered with 0; every other key reaches
                // the original b.
                if (chain.getArg(1) == "vui_llm_switch_new"
                    && Config.visible("voice_classic")
                ) return 0
                return chain.proceed()
            }
        }, Integer.TYPE, String::class.java)
    }
}
