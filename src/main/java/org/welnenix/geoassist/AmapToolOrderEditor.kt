/*
 * Builds the home-screen tool ordering editor. entry creates a vertical box and render fills it
 * with one row per id from order(), which merges the stored ui_tools_order with catalog tools not
 * switched off. Each up or down button carries the list move already computed for it. A click
 * writes that list through AmapPanel.writeToolOrder and, only when the write succeeds, rebuilds
 * the whole box, so row numbers and buttons always come from the stored order.
 */
package org.welnenix.geoassist

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.welnenix.core.AmapPanel
import org.welnenix.core.SettingsPage
import org.welnenix.core.ToolOrderCodec
import org.welnenix.core.UiKit

/**
 * 首页工具排序：按当前顺序列出工具，每项可上移 / 下移，「更多工具」固定在末尾；
 * 每次移动经 AmapPanel.writeToolOrder 存入 ui_tools_order。
 */
object AmapToolOrderEditor {

    @JvmStatic
    fun entry(context: Context): View {
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        render(box)
        return box
    }

    /**
     * 编辑的顺序：已存顺序里的 id 与目录中未关闭的工具，经 AmapToolOrder.reconcile 排好（86 在末尾）。
     * 已存的 id 即宿主侧见过的工具，目录里没有也保留。
     */
    @JvmStatic
    fun order(): List<String> {
        val values = AmapPanel.toolOrderValues()
        val saved = ToolOrderCodec.read(values[ToolOrderCodec.KEY] as? String)
        val hidden = HashSet<String>()
        val available = LinkedHashSet<String>()
        for (e in AmapToolCatalog.ENTRIES) {
            val key = AmapToolCatalog.key(e[0])
            // A catalog tool counts as hidden only when its key is stored as exactly false; a
            // missing value keeps it available.
            if (key != null && values[key] == false) hidden.add(e[0]) else available.add(e[0])
        }
        // Saved ids keep their stored order ahead of the catalog ids, and a hidden catalog id is
        // dropped even when it was saved; for example, saved [5, 3, 86] with nothing hidden
        // becomes the input [5, 3, 86, 86].
        return AmapToolOrder.reconcile(saved, saved.filter { it !in hidden } + available)
    }

    /** 把第 i 项与相邻项对调；「更多工具」不动，越界返回 null。 */
    @JvmStatic
    fun move(ids: List<String>, i: Int, delta: Int): List<String>? {
        val j = i + delta
        // With ids [5, 3, 86]: move(ids, 0, 1) gives [3, 5, 86], move(ids, 1, 1) is null because
        // 86 would move, and move(ids, 0, -1) is null because j is -1.
        if (i !in ids.indices || j !in ids.indices || ids[i] == "86" || ids[j] == "86") return null
        return ids.toMutableList().also { it[i] = ids[j]; it[j] = ids[i] }
    }

    private fun render(box: LinearLayout) {
        val ctx = box.context
        val dark = SettingsPage.night(ctx)
        val text = if (dark) -789000 else -15460580
        val accent = if (dark) -9461505 else -14326805
        // render runs again after every successful move, so the old rows are cleared before they
        // are rebuilt.
        box.removeAllViews()
        val ids = order()
        for ((i, id) in ids.withIndex()) {
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            // Stored ids that are not in the catalog still get a row, labelled by their id.
            val title = AmapToolCatalog.ENTRIES.firstOrNull { it[0] == id }?.get(1) ?: "工具 $id"
            row.addView(TextView(ctx).apply { this.text = "${i + 1}. $title"; textSize = 14f; setTextColor(text) },
                LinearLayout.LayoutParams(0, UiKit.dp(ctx, 40f), 1f).apply { gravity = Gravity.CENTER_VERTICAL })
            for ((label, delta) in arrayOf("上移" to -1, "下移" to 1)) {
                // A null move means no button, so the first row has no 上移, the row above 86 has no
                // 下移, and 86 has neither.
                val next = move(ids, i, delta) ?: continue
                row.addView(TextView(ctx).apply {
                    this.text = label; textSize = 13f; setTextColor(accent); gravity = Gravity.CENTER
                    contentDescription = "$title$label"
                    background = UiKit.rippleBare(0x22000000, UiKit.dpf(ctx, 14f))
                    setPadding(UiKit.dp(ctx, 10f), 0, UiKit.dp(ctx, 10f), 0)
                    // On a failed write the rows stay as they were, so the screen keeps matching
                    // the stored order.
                    setOnClickListener { if (AmapPanel.writeToolOrder(next)) render(box) }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UiKit.dp(ctx, 32f)))
            }
            box.addView(row)
        }
    }
}
