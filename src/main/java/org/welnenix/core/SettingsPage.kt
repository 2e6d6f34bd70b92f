/*
 * Turns a vendor's Group list into one scrollable page and ties its switches, sliders and action
 * buttons to FloatingConfig. build walks each group's sections and items, then its metrics, action
 * and extras, and collects three lists: rows for search, switches for re-reading after a batch
 * action, and the cards actually drawn. Switch and slider callbacks write through toggle and
 * writeMetric, and undo the control when the write fails. The search target given to the finder
 * only changes the visibility of views already built.
 */
package org.welnenix.core

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.welnenix.core.PanelTypes.Group
import org.welnenix.core.PanelTypes.Item
import org.welnenix.core.PanelTypes.Metric

/**
 * 一个 vendor 的设置页：把该面板 groups() 画成分组卡片（标题与说明、小节标题、每个 Item 一行开关、
 * 每个 Metric 一条滑杆、Action 按钮），高德「首页工具」组里加工具排序。
 *
 * Pages are numbered in SwitchFinder's order (百度 / 高德 / 腾讯). Reads and writes go through
 * FloatingConfig, which dispatches on Vendor, so every call first selects the page's vendor. The
 * module app shows one page per vendor; a window inside a host can show [build] for its own.
 */
object SettingsPage {
    /**
     * Page indices into PKGS and NAMES; both arrays must keep this order.
     */
    const val BAIDU = 0
    const val AMAP = 1
    const val TMAP = 2

    @JvmField val PKGS = arrayOf(Vendor.BAIDU, Vendor.AMAP, Vendor.TMAP)
    @JvmField val NAMES = arrayOf("百度地图", "高德地图", "腾讯地图")

    /**
     * An index outside 0..2 throws here, before any read or write.
     */
    private fun select(vendor: Int) = Vendor.select(PKGS[vendor])

    @JvmStatic
    fun groups(vendor: Int): Array<Group> {
        select(vendor)
        // Only 0 and 1 are matched. select has already rejected other indices, so else is TMAP.
        return when (vendor) {
            BAIDU -> BaiduPanel.groups()
            AMAP -> AmapPanel.groups()
            else -> TmapPanel.groups()
        }
    }

    /** 开关显示的状态：default 项只认显式 true（readStrict），invert 项显示存储值的反值。 */
    @JvmStatic
    fun checked(vendor: Int, item: Item): Boolean {
        select(vendor)
        val stored = if (item.default) FloatingConfig.readStrict(item.key) else FloatingConfig.read(item.key)
        // This is an XOR. For an invert item stored true (blocked), the switch shows off; for a
        // plain item stored true, it shows on.
        return stored != item.invert
    }

    /** 开关拨到 on：存 on（invert 项存反值），成功后交给该面板的 apply。 */
    @JvmStatic
    fun toggle(vendor: Int, item: Item, on: Boolean): Boolean {
        select(vendor)
        // Turning an invert item on stores false. A write that throws counts as a failed one.
        val ok = try { FloatingConfig.write(item.key, on != item.invert) } catch (_: Throwable) { false }
        // apply runs only after a successful write. A failure inside apply is swallowed and does
        // not change the returned result.
        if (ok) try {
            when (vendor) {
                BAIDU -> BaiduPanel.apply(item.key)
                AMAP -> AmapPanel.apply(item.key)
                else -> TmapPanel.apply(item.key)
            }
        } catch (_: Throwable) {}
        return ok
    }

    /** 滑杆当前档：存储值最接近的一档。 */
    @JvmStatic
    fun position(vendor: Int, m: Metric): Int {
        select(vendor)
        val v = FloatingConfig.readInt(m.key, m.default)
        // Picks the nearest stop by absolute distance, taking the first one on a tie. For example,
        // values [10, 20, 40] with 27 stored give distances 17, 7 and 13, so position 1. No values
        // at all gives 0.
        return m.values.indices.minByOrNull { Math.abs(m.values[it] - v) } ?: 0
    }

    /**
     * position must be a valid index into values, or this throws.
     */
    @JvmStatic
    fun writeMetric(vendor: Int, m: Metric, position: Int): Boolean {
        select(vendor)
        return FloatingConfig.writeInt(m.key, m.values[position])
    }

    @JvmStatic
    fun night(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /**
     * Labels shorter than values fall back to number plus unit for the missing stops; for example,
     * 30 with unit % gives 30%.
     */
    private fun label(m: Metric, p: Int): String = m.labels?.getOrNull(p) ?: "${m.values[p]}${m.unit}"

    /** Whether [v] or a view inside it takes a tap: a switch, a slider or a button. */
    private fun hasControl(v: View): Boolean =
        v.isClickable || v is ViewGroup && (0 until v.childCount).any { hasControl(v.getChildAt(it)) }

    /** 页面里的一行：搜索按它的 Entry 显隐。 */
    private class Row(val entry: SwitchFinder.Entry, val view: View, val card: View)

    /**
     * 画出一页（可滚动，日/夜配色随 ctx）；给了 finder 时先登记本页，再为每个开关与滑杆建索引。
     * 没有 finder 即宿主里的面板窗口，页身用 BoundedScrollView（至多半屏高）。
     */
    @JvmStatic
    @JvmOverloads
    fun build(ctx: Context, vendor: Int, finder: SwitchFinder? = null): ScrollView {
        /**
         * Colours are fixed from the mode when the page is built.
         */
        val dark = night(ctx)
        val cTxP = if (dark) -789000 else -15460580
        val cTxS = if (dark) -6050630 else -10787726
        val cAccent = if (dark) -9461505 else -14326805
        val tint = if (dark) 0xFF20242C.toInt() else 0xFFF4F6FA.toInt()
        fun text(s: CharSequence, sp: Float, color: Int, bold: Boolean = false) = TextView(ctx).apply {
            text = s; textSize = sp; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD
        }
        fun dp(v: Float) = UiKit.dp(ctx, v)
        val wrap = LinearLayout.LayoutParams.WRAP_CONTENT
        val match = LinearLayout.LayoutParams.MATCH_PARENT

        /**
         * rows feeds search, switches lets the action button re-read every switch, and cards holds
         * only drawn cards, so search never toggles a skipped one.
         */
        val rows = ArrayList<Row>()
        val switches = ArrayList<Pair<Item, GlassSwitch>>()
        val cards = ArrayList<View>()
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16f), dp(12f), dp(16f), dp(24f)) }
        val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(AppIcon(ctx, vendor), LinearLayout.LayoutParams(dp(40f), dp(40f)))
        head.addView(text(NAMES[vendor], 20f, cTxP, true).apply { setPadding(dp(12f), 0, 0, 0) })
        body.addView(head, LinearLayout.LayoutParams(match, wrap).apply { bottomMargin = dp(12f) })

        /**
         * Registered before any row exists. The target reads rows and cards when a query runs, so
         * it sees the finished page.
         */
        finder?.register(vendor, object : SwitchFinder.Target {
            override fun applyQuery(query: String): Boolean {
                // This is a plain substring match. An empty query matches every row, since every
                // string contains the empty string.
                for (r in rows) r.view.visibility = if (r.entry.haystack().contains(query)) View.VISIBLE else View.GONE
                // A card stays visible while at least one of its own rows matches.
                for (c in cards) c.visibility = if (rows.any { it.card === c && it.view.visibility == View.VISIBLE }) View.VISIBLE else View.GONE
                return rows.any { it.view.visibility == View.VISIBLE }
            }
            override fun resetQuery() {
                for (r in rows) r.view.visibility = View.VISIBLE
                for (c in cards) c.visibility = View.VISIBLE
            }
        })

        for (g in groups(vendor)) {
            val card = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14f), dp(12f), dp(14f), dp(12f)) }
            card.background = GlassDrawable(card, UiKit.dpf(ctx, 16f), tint, dark)
            card.addView(text(g.title, 16f, cTxP, true))
            g.note?.let { card.addView(text(it, 12f, cTxS).apply { setPadding(0, dp(2f), 0, dp(4f)) }) }
            for (sec in g.sections) {
                // Each section is [title, items]; an empty title draws no heading, which is how
                // single-section groups look.
                val title = sec[0] as String
                if (title.isNotEmpty()) card.addView(text(title, 13f, cAccent, true).apply { setPadding(0, dp(10f), 0, dp(2f)) })
                // A section whose second element is not an Item array throws here, while the page
                // is being built.
                @Suppress("UNCHECKED_CAST")
                for (item in sec[1] as Array<Item>) {
                    val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
                    val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                    texts.addView(text(item.title, 15f, cTxP))
                    item.note?.let { texts.addView(text(it, 12f, cTxS)) }
                    row.addView(texts, LinearLayout.LayoutParams(0, wrap, 1f))
                    val sw = GlassSwitch(ctx).apply {
                        tag = item.key
                        setLabel(item.title)
                        if (dark) setTrackColors(0xFF3A3F4A.toInt(), cAccent)
                        setChecked(checked(vendor, item), false)
                        // A failed write flips the switch back, so it does not keep showing a
                        // value that was not stored.
                        setOnCheckedChange { v, on -> if (!toggle(vendor, item, on)) v.setChecked(!on, true) }
                    }
                    row.addView(sw, LinearLayout.LayoutParams(wrap, wrap).apply { marginStart = dp(8f) })
                    card.addView(row, LinearLayout.LayoutParams(match, wrap).apply { topMargin = dp(4f) })
                    switches.add(item to sw)
                    rows.add(Row(SwitchFinder.Entry(item.key, item.title, item.note, vendor), row, card))
                    finder?.index(item.key, item.title, item.note, vendor)
                }
            }
            // The group's own sliders come first, then those FloatingBall adds for the group's
            // special flag.
            for (m in (g.metrics ?: emptyArray()) + FloatingBall.metrics(g.special)) {
                val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8f), 0, 0) }
                val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
                top.addView(text(m.title, 15f, cTxP), LinearLayout.LayoutParams(0, wrap, 1f))
                // The stored value snapped to its nearest stop; it serves both the label and the
                // slider's starting position.
                val start = position(vendor, m)
                val value = text(label(m, start), 14f, cAccent, true)
                top.addView(value)
                box.addView(top)
                box.addView(GlassSlider(ctx).apply {
                    tag = m.key
                    setStops(m.values.size)
                    position = start
                    // The label follows every move, but only a settled position is written. A
                    // failed write moves the slider back to the stop nearest the stored value.
                    setOnPositionChange { v, p, settled ->
                        value.text = label(m, p)
                        if (settled && !writeMetric(vendor, m, p)) { v.position = position(vendor, m); value.text = label(m, v.position) }
                    }
                }, LinearLayout.LayoutParams(match, wrap))
                m.note?.let { box.addView(text(it, 12f, cTxS)) }
                card.addView(box)
                rows.add(Row(SwitchFinder.Entry(m.key, m.title, m.note, vendor), box, card))
                finder?.index(m.key, m.title, m.note, vendor)
            }
            g.action?.let { a ->
                card.addView(text(a.label(), 14f, cAccent, true).apply {
                    tag = "action"
                    gravity = Gravity.CENTER
                    setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
                    // The border stays at least one pixel wide even if dp(1f) comes out as 0.
                    background = UiKit.outlined(0, cAccent, Math.max(1, dp(1f)), UiKit.dpf(ctx, 12f))
                    setOnClickListener {
                        // The vendor is selected again at click time, because another page may
                        // have selected a different vendor since this one was built.
                        select(vendor)
                        val n = try { a.run() } catch (_: Throwable) { 0 }
                        text = "${a.label()} · 已写入 $n 项"
                        // A batch can change many keys, so every switch on the page re-reads its
                        // stored state.
                        for ((item, sw) in switches) sw.setChecked(checked(vendor, item), true)
                    }
                }, LinearLayout.LayoutParams(match, wrap).apply { topMargin = dp(12f) })
            }
            // The 特殊功能 group also carries the floating layer's sliders (above) and the manual clean-up.
            if (g.special) card.addView(FloatingBall.slimButton(ctx, vendor, cAccent), LinearLayout.LayoutParams(match, wrap).apply { topMargin = dp(12f) })
            // Matched by exact title, so renaming that Amap group drops the tool-order entry.
            if (vendor == AMAP && g.title == "首页工具") card.addView(AmapPanel.toolOrderEntry(ctx))
            // A group with nothing to switch, slide or press is not drawn.
            if (!hasControl(card)) continue
            cards.add(card)
            body.addView(card, LinearLayout.LayoutParams(match, wrap).apply { bottomMargin = dp(12f) })
        }
        return (if (finder == null) BoundedScrollView(ctx) else ScrollView(ctx)).apply { addView(body) }
    }
}
