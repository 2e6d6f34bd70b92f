/*
 * Rewrites the home page's preloaded data. CURRENT maps setting keys to Config, folding legacy
 * feed-card keys into one decision. toolFill decides per tool, and toolbox uses it to filter the
 * idN/sizeN/nameN slots, optionally reorders them against the stored order and saves newly seen
 * tools. It then writes the kept slots back numbered from 0. searchPageUntil is only a deadline
 * that markSearchPage sets.
 */
package org.welnenix.geoassist

import android.os.SystemClock
import org.json.JSONObject
import org.welnenix.core.FeedCardConfig
import org.welnenix.core.ToolOrderCodec

/** 首页数据改写共用的设置视图与工具宫格规则。 */
object AmapData {

    interface Settings {
        /** 打开 = 显示保留。 */
        fun enabled(key: String): Boolean
        /** 只在明确选中时成立。 */
        fun selected(key: String): Boolean
    }

    /** 现行设置；旧的推荐卡片键（feed_board / feed_content / feed_festival）归面板的 feed_other 管。 */
    @JvmField
    val CURRENT: Settings = object : Settings {
        override fun enabled(key: String): Boolean {
            // Keys that FeedCardConfig does not own go straight to their own visibility switch.
            if (!FeedCardConfig.owns(key)) return Config.visible(key)
            val m = Config.snapshot()
            // If any legacy key is still stored, the whole snapshot decides; otherwise the single
            // FeedCardConfig.KEY switch does.
            return if (FeedCardConfig.LEGACY_KEYS.any { it in m }) FeedCardConfig.enabled(m) else Config.visible(FeedCardConfig.KEY)
        }

        override fun selected(key: String): Boolean = Config.selected(key)
    }

    /** 搜索首页打开的标记截止时刻（uptime 毫秒）。 */
    @Volatile var searchPageUntil = 0L
        private set

    @JvmStatic
    fun markSearchPage(ms: Long) {
        // Uptime is not affected by wall-clock changes.
        searchPageUntil = SystemClock.uptimeMillis() + ms
    }

    /**
     * 工具 [id] 是否占首页宫格的一格：宫格总开关打开，且目录里有键的工具看自己的开关，
     * 目录外的工具在白名单模式（ui_tools_allowlist）下一律不进。
     */
    @JvmStatic
    fun toolFill(id: String, settings: Settings): Boolean {
        if (!settings.enabled("ui_tools_visible")) return false
        // A tool with no catalog key is kept only while allowlist mode is off.
        val key = AmapToolCatalog.key(id) ?: return !settings.enabled("ui_tools_allowlist")
        return settings.enabled(key)
    }

    /**
     * 改写启动预载的工具宫格（连续的 idN / sizeN / nameN）：去掉关闭的工具；[order] 为 true 时按
     * 已存顺序（ui_tools_order）排，新出现的工具记入该顺序，「更多工具」(86) 在末尾。
     * [slots] 为宿主的格数，只读这么多格。其余字段原样保留。
     */
    @JvmStatic
    fun toolbox(data: JSONObject, settings: Settings, order: Boolean, slots: Int): JSONObject {
        val cells = LinkedHashMap<String, Pair<Any?, Any?>>()
        var i = 0
        // Reading stops at the first missing idN even below slots: with slots 8 but only id0..id4
        // present, five cells are read.
        while (i < slots && data.has("id$i")) {
            val id = data.optString("id$i")
            // A repeated id keeps its first position, but its size and name are overwritten by the
            // later slot.
            if (toolFill(id, settings)) cells[id] = Pair(data.opt("size$i"), data.opt("name$i"))
            i++
        }
        var ids = cells.keys.toList()
        if (order) {
            val saved = AmapToolOrder.current()
            ids = AmapToolOrder.reconcile(saved, ids)
            // The order is saved only when a tool other than 86 is missing from it; a failed save
            // is ignored and the rewrite still returns.
            if (ids.any { it != "86" && it !in saved }) {
                try { Config.put(ToolOrderCodec.KEY, ToolOrderCodec.encode(AmapToolOrder.remember(saved, ids))) } catch (_: Throwable) {}
            }
        }
        val out = JSONObject()
        // Every idN/sizeN/nameN key is dropped here, and all other fields are copied as they are.
        for (k in data.keys()) if (!k.matches(SLOT_KEY)) out.put(k, data.opt(k))
        for ((n, id) in ids.withIndex()) {
            val (size, name) = cells.getValue(id)
            // Slots are renumbered densely, so tools kept from positions 0, 2 and 3 become 0, 1
            // and 2; putOpt omits a null size or name.
            out.put("id$n", id).putOpt("size$n", size).putOpt("name$n", name)
        }
        return out
    }

    private val SLOT_KEY = Regex("(id|size|name)[0-9]+")

    /** 宫格里的工具 id（日志用），如 "1,5,86"。 */
    @JvmStatic
    fun slotIds(o: JSONObject): String {
        val ids = ArrayList<String>()
        // Counts up from id0 and stops at the first gap.
        while (o.has("id${ids.size}")) ids.add(o.optString("id${ids.size}"))
        return ids.joinToString(",")
    }
}
