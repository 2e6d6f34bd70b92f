/*
 * Builds a settings screen from SettingsPage.NAMES: a tab row with one icon-and-label cell per
 * name, the finder's search bar and results area, and a FrameLayout stacking one scrollable page
 * per name. The pages and tabs lists share the NAMES index, and show(page) uses that index to make
 * one page visible, colour the tabs and re-attach the finder. The finder must exist before the
 * pages, since SettingsPage.build takes it, and its page jumper sends a search hit back through
 * show.
 */
package org.welnenix.geoassist

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.welnenix.core.AppIcon
import org.welnenix.core.Backdrop
import org.welnenix.core.SettingsPage
import org.welnenix.core.SwitchFinder
import org.welnenix.core.UiKit

/**
 * 模块 App 的设置界面：百度 / 高德 / 腾讯各一页，顶部是页签与跨页搜索，背景为 Backdrop。
 */
class SettingsActivity : Activity() {
    /**
     * Assigned at the start of onCreate; reading it before then throws.
     */
    lateinit var finder: SwitchFinder
    val pages = ArrayList<ScrollView>()
    private val tabs = ArrayList<TextView>()
    private var dark = false
    var current = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dark = SettingsPage.night(this)
        val dm = resources.displayMetrics
        // Runs before backdrop() below reads Backdrop.blurred(); a null image there gives the root
        // a plain colour.
        Backdrop.prepare(this, dm.widthPixels, dm.heightPixels)
        fun dp(v: Float) = UiKit.dp(this, v)

        finder = SwitchFinder(this, dark)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = backdrop() }
        val tabRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(12f), dp(8f), dp(12f), 0) }
        for (v in SettingsPage.NAMES.indices) {
            val tab = TextView(this).apply {
                text = SettingsPage.NAMES[v]
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(0, dp(8f), 0, dp(8f))
            }
            tabs.add(tab)
            val cell = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
            cell.addView(AppIcon(this, v), LinearLayout.LayoutParams(dp(20f), dp(20f)).apply { marginEnd = dp(6f) })
            cell.addView(tab)
            // Each loop pass has its own v, so every cell shows its own page.
            cell.setOnClickListener { show(v) }
            tabRow.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        root.addView(tabRow)
        root.addView(finder.bar(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44f)).apply {
            setMargins(dp(16f), dp(8f), dp(16f), dp(4f))
        })
        root.addView(finder.resultsHost(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(16f), dp(2f), dp(16f), dp(2f))
        })
        val stack = FrameLayout(this)
        for (v in SettingsPage.NAMES.indices) {
            val page = SettingsPage.build(this, v, finder)
            pages.add(page)
            stack.addView(page)
        }
        // Height 0 with weight 1 gives the page stack whatever height the tab row, bar and results
        // leave.
        root.addView(stack, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        finder.setPageJumper(object : SwitchFinder.PageJumper { override fun jump(page: Int) = show(page) })
        finder.setOnNavigate { pages[current].scrollTo(0, 0) }
        setContentView(root)
        // Runs only once pages and tabs are filled, so the first page starts visible.
        show(0)
    }

    /** 切到第 page 页（SwitchFinder 页序）。 */
    fun show(page: Int) {
        current = page
        // For page 1 of three, pages 0 and 2 become GONE; a page outside the range hides them all.
        for ((i, p) in pages.withIndex()) p.visibility = if (i == page) View.VISIBLE else View.GONE
        val on = if (dark) -9461505 else -14326805
        val off = if (dark) -6050630 else -10787726
        for ((i, t) in tabs.withIndex()) t.setTextColor(if (i == page) on else off)
        finder.attach(page)
    }

    /** 背景：Backdrop 的模糊图（夜间压暗）；没有时用纯色。 */
    fun backdrop(): Drawable {
        val base = if (dark) 0xFF12151A.toInt() else 0xFFE9EEF4.toInt()
        val img = Backdrop.blurred() ?: return ColorDrawable(base)
        val bd = BitmapDrawable(resources, img)
        // LayerDrawable draws in array order, so in dark mode the colour layer lies over the
        // image.
        return if (dark) LayerDrawable(arrayOf(bd, ColorDrawable(0xCC0B0D12.toInt()))) else bd
    }
}
