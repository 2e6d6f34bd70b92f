/*
 * Orders toolbox tool ids. current reads the saved order from the "ui_tools_order" setting.
 * enabledIds collects the catalog ids that the settings enable and merges them with reconcile.
 * remember folds a reordered visible list back into the saved one. Id "86" is kept out of the
 * ordering: reconcile only ever appends it last, and remember drops it.
 */
package org.welnenix.geoassist

import kotlin.jvm.JvmStatic

import org.welnenix.core.ToolOrderCodec

object AmapToolOrder {
    @JvmStatic
    fun current(): List<String> {
        return ToolOrderCodec.read(Config.getString("ui_tools_order", null))
    }

    @JvmStatic
    fun reconcile(saved: List<String>, available: List<String>): List<String> {
        // Ids leave this set as they are emitted, so each appears once. For example, saved [c, x,
        // a] with available [a, b, 86, c] gives [c, a, b, 86].
        val present = LinkedHashSet(available)
        val out: MutableList<String> = ArrayList()
        for (id in saved) {
            if (id != "86" && present.remove(id)) out.add(id)
        }
        for (id in available) {
            if (id != "86" && present.remove(id)) out.add(id)
        }
        if (present.remove("86")) out.add("86")
        return out
    }

    @JvmStatic
    fun remember(saved: List<String>, visible: List<String>): List<String> {
        val fresh = visible.filter { it != "86" }
        val known = LinkedHashSet(fresh)
        val active = known.iterator()
        val out: MutableList<String> = ArrayList()
        // Each saved id that is still visible takes the next visible id in visible order, while
        // hidden ids keep their place. For example, saved [a, h, b] with visible [b, a] gives [b,
        // h, a].
        for (id in saved.distinct()) {
            if (id == "86") continue
            if (id in known) {
                if (active.hasNext()) out.add(active.next())
            } else {
                out.add(id)
            }
        }
        while (active.hasNext()) out.add(active.next())
        return out
    }

    @JvmStatic
    fun enabledIds(settings: AmapData.Settings, saved: List<String>): List<String> {
        val gate = object : AmapData.Settings {
            override fun enabled(key: String): Boolean {
                return key == "ui_tools_visible" || settings.enabled(key)
            }

            override fun selected(key: String): Boolean {
                return settings.selected(key)
            }
        }
        val ids: MutableList<String> = ArrayList()
        for (it in AmapToolCatalog.ENTRIES) {
            if (it[0] != "86" && AmapData.toolFill(it[0], gate)) ids.add(it[0])
        }
        return reconcile(saved, ids)
    }
}
