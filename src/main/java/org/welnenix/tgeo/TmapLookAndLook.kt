package org.welnenix.tgeo

import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Modifier

/**
 * 地点详情「大家都在看」（看过该地的人还看过）：ui_look_and_look 关闭时该区块不渲染、不取数据，不留白。
 *
 * The Kuikly POI-detail parts: each render function of [Anchors.LOOK_RENDER] (a static void) is
 * skipped, and [Anchors.LOOK_ATTR]'s [Anchors.M_UPDATE_STILL_WATCHING] takes no data. The gate
 * reads the switch on every call; the page is built each time it opens, so the next POI detail
 * follows a change and there is nothing built for refresh to redo.
 */
object TmapLookAndLook {

    internal val GATE = XposedInterface.Hooker { chain ->
        if (Cfg.visible(Spec.K_LOOK_AND_LOOK)) chain.proceed()
        else { Diag.hit("look_and_look_hidden"); null }
    }

    @JvmStatic
    fun install(cl: ClassLoader) {
        val render = H.cls(cl, Anchors.LOOK_RENDER)
        var n = 0
        for (m in runCatching { render?.declaredMethods }.getOrNull().orEmpty())
            if (Modifier.isStatic(m.modifiers) && m.returnType == Void.TYPE && H.hook(m, "tmap_look_render", GATE)) n++
        val attr = H.hookAll(H.cls(cl, Anchors.LOOK_ATTR), Anchors.M_UPDATE_STILL_WATCHING, "tmap_look_attr", GATE)
        Diag.note("look_and_look_hook", "render=$n attr=$attr")
    }

    @JvmStatic
    fun refresh() {
        Diag.note("look_and_look_switch", if (Cfg.visible(Spec.K_LOOK_AND_LOOK)) "on" else "off")
    }
}
