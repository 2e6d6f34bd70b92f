/*
 * Builds a search bar and a row of result chips that filter switches across several pages. Each
 * page first calls register() to attach its Target, then index() to add searchable entries. Typing
 * in the field drives setQuery(), which normalizes the text, asks every Target to filter itself,
 * counts matches per page and rebuilds the chips. attach() shows the bar only for pages that have
 * entries. Every query change and every chip click runs the onNavigate callback, and a chip then
 * hands its page number to the injected PageJumper.
 */
package org.welnenix.core

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/**
 * 开关搜索。
 *
 * 数据源 = 各页通过 index() 登记的 Entry（key/title/note）。
 * 布局：搜索栏（图标 + 输入 + 计数 + 清除）+ 「跨页命中芯片」容器
 * （有命中时显示，点芯片切到对应页）。
 */
class SwitchFinder(private val context: Context, private val dark: Boolean) {

    // 配色随日/夜间模式切换。
    private val cTxP: Int get() = if (dark) -789000 else -15460580
    private val cTxS: Int get() = if (dark) -6050630 else -10787726
    private val cAccent: Int get() = if (dark) -9461505 else -14326805
    private val cRipple: Int get() = if (dark) 587202559 else 251658240

    /**
     * Search record for one switch. A null title or note becomes an empty string. haystack() joins
     * title, note and key in lowercase, so a query can match any of the three.
     */
    class Entry(@JvmField val key: String, title: String?, note: String?, @JvmField val page: Int) {
        @JvmField val title: String = title ?: ""
        @JvmField val note: String = note ?: ""
        fun haystack(): String = (title + "\n" + note + "\n" + key).lowercase()
    }

    /**
     * Implemented by each page. applyQuery() receives the normalized, non-empty query, and
     * resetQuery() is called when the query becomes empty. The Boolean returned by applyQuery is
     * not read here.
     */
    interface Target { fun applyQuery(query: String): Boolean; fun resetQuery() }

    /**
     * pages and targets always grow together and are indexed by page number. Slots for pages that
     * were skipped hold an empty list and a null target.
     */
    private val pages = ArrayList<MutableList<Entry>>()
    private val targets = ArrayList<Target?>()
    /**
     * Last normalized query, trimmed and lowercased. An empty value means no search is active.
     */
    private var currentQuery: String = ""

    private val barView: LinearLayout
    private val searchField: EditText
    private val count: TextView
    private val clear: TextView
    private val results: LinearLayout   // 跨页命中芯片容器
    private val hostView: View          // resultsHost() 返回值：包住 results 的横向滚动容器
    private var onNavigate: Runnable? = null

    init {
        // 搜索栏：横向排列、垂直居中，带描边背景。
        barView = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // 搜索条背景加 1dp 描边，让搜索区与下方列表分层更清晰。
            background = UiKit.outlined(
                if (dark) -14867926 else -986379,
                if (dark) -14275789 else -1578514,
                max(1, UiKit.dp(context, 1f)),
                UiKit.dpf(context, 12f))
            setPadding(UiKit.dp(context, 12f), 0, UiKit.dp(context, 8f), 0)
        }
        // 搜索图标（灰色）。
        barView.addView(Icon(context, Icon.SEARCH, cTxS),
            LinearLayout.LayoutParams(UiKit.dp(context, 18f), UiKit.dp(context, 18f)))

        searchField = EditText(context).apply {
            hint = "搜索开关 / 工具名 / 配置键"
            setHintTextColor(cTxS)
            setTextColor(cTxP)
            textSize = 14f
            isSingleLine = true
            background = null
            setPadding(UiKit.dp(context, 8f), 0, UiKit.dp(context, 4f), 0)
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            inputType = InputType.TYPE_CLASS_TEXT
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, after: Int) {}
                // Every edit feeds setQuery(). The ✕ button clears the field with setText(""), so
                // it reaches setQuery("") by this same path.
                override fun afterTextChanged(s: Editable?) { setQuery(s?.toString() ?: "") }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, after: Int) {}
            })
        }
        barView.addView(searchField, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))

        count = TextView(context).apply {
            textSize = 11.5f; setTextColor(cTxS); visibility = View.GONE
        }
        barView.addView(count)

        // 有搜索内容时右侧出现 ✕ 清除按钮。
        clear = TextView(context).apply {
            text = "✕"
            textSize = 13f
            setTextColor(cTxS)
            gravity = Gravity.CENTER
            contentDescription = "清除搜索"
            visibility = View.GONE
            setOnClickListener { searchField.setText("") }
        }
        barView.addView(clear, LinearLayout.LayoutParams(UiKit.dp(context, 30f), LinearLayout.LayoutParams.MATCH_PARENT))

        // 跨页命中芯片（有命中时显示）：点击芯片 = 切到该页
        results = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
        }
        // 把 results 包进一个 HorizontalScrollView 里：搜索结果多时不挤爆，赋予横滑
        hostView = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            clipToPadding = false
            addView(results, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    fun register(page: Int, target: Target) {
        // Grows both lists up to the requested index; for example, register(2, t) on empty lists
        // adds three slots. Registering a page again replaces its target and discards its earlier
        // entries, so index() calls must come after register().
        while (pages.size <= page) { pages.add(mutableListOf()); targets.add(null) }
        pages[page] = mutableListOf()
        targets[page] = target
    }

    fun index(key: String?, title: String?, note: String?, page: Int) {
        // Entries without a key, or for a page that has not been registered yet, are silently
        // dropped.
        if (key == null || page < 0 || page >= pages.size) return
        val entries = pages[page]
        // A key already present on the same page is ignored, so the first title and note win. The
        // same key may still appear on different pages.
        for (e in entries) if (key == e.key) return  // 去重
        entries.add(Entry(key, title, note, page))
    }

    fun bar(): LinearLayout = barView
    fun resultsHost(): View = hostView

    fun attach(page: Int) {
        // The bar is shown only when this page has at least one indexed entry. Otherwise any
        // active query is cleared, which resets every page.
        val has = page in pages.indices && pages[page].isNotEmpty()
        barView.visibility = if (has) View.VISIBLE else View.GONE
        if (!has) setQuery("")
    }

    fun setOnNavigate(r: Runnable?) { onNavigate = r }

    private fun setQuery(query: String?) {
        // The query is normalized before comparing. " WiFi " and "wifi" count as the same query,
        // so typing a trailing space after an existing query changes nothing.
        val next = (query ?: "").trim().lowercase()
        if (next == currentQuery) return
        currentQuery = next
        val hasQ = currentQuery.isNotEmpty()
        // 有搜索内容时显示清除按钮。
        clear.visibility = if (hasQ) View.VISIBLE else View.GONE
        if (!hasQ) count.visibility = View.GONE
        var hitTotal = 0
        // The count and the chips are totals over every registered page, not only the visible one.
        // With a query, each page filters itself and reports its hits; without one, each page is
        // reset.
        for (p in targets.indices) {
            val t = targets[p] ?: continue
            if (hasQ) hitTotal += filterPage(p, currentQuery) else t.resetQuery()
        }
        if (hasQ) {
            count.visibility = View.VISIBLE
            // For example, 2 hits on page 0 and 3 on page 1 show "5 项".
            count.text = "$hitTotal 项"
            rebuildResults(hitTotal)
        } else {
            results.removeAllViews(); results.visibility = View.GONE
        }
        // Runs after every effective query change, including clearing.
        onNavigate?.run()
    }

    private fun filterPage(page: Int, q: String): Int {
        var n = 0
        // Counts entries by substring match on the haystack, independently of how the Target
        // filters its own rows.
        for (e in pages[page]) if (e.haystack().contains(q)) n++
        targets[page]?.applyQuery(q)
        return n
    }

    private fun rebuildResults(total: Int) {
        results.removeAllViews()
        // With zero hits the chip row is hidden rather than left empty.
        if (total == 0) { results.visibility = View.GONE; return }
        results.visibility = View.VISIBLE
        for (p in pages.indices) {
            var n = 0
            // Recomputes the same per-page counts that filterPage produced, so a chip's number
            // equals that page's share of the total. Pages with no hits get no chip.
            for (e in pages[p]) if (e.haystack().contains(currentQuery)) n++
            if (n == 0) continue
            // For example, page 1 with 4 hits is labeled PAGE_LABEL[1] + " · 4".
            results.addView(chip(PAGE_LABEL[p] + " · " + n, p))
        }
    }

    /** 单个跨页结果芯片：标签「页 · 命中数」，点击切到该页 */
    private fun chip(label: String, page: Int): View {
        return TextView(context).apply {
            text = label
            textSize = 12.5f
            gravity = Gravity.CENTER
            setPadding(UiKit.dp(context, 13f), UiKit.dp(context, 7f), UiKit.dp(context, 13f), UiKit.dp(context, 7f))
            setTextColor(cAccent)
            // 芯片背景用 rippleBare（配色 cRipple + 圆角半径）。
            background = UiKit.rippleBare(
                cRipple, UiKit.dpf(context, 16f))
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            // childCount is read before this chip is added, so only chips after the first get a
            // 6dp start gap.
            if (results.childCount > 0) lp.marginStart = UiKit.dp(context, 6f)
            layoutParams = lp
            setOnClickListener {
                // Runs the navigate callback first, then asks the PageJumper to switch. With no
                // jumper set, only the callback happens.
                onNavigate?.run()
                jumpToPage(page)
            }
            UiKit.pressable(this, 0.95f)
        }
    }

    // 跳页回调（由外部注入；未设置时点击芯片不跳页）
    interface PageJumper { fun jump(page: Int) }
    private var jumper: PageJumper? = null
    fun setPageJumper(j: PageJumper?) { jumper = j }
    private fun jumpToPage(page: Int) {
        jumper?.jump(page)
    }

    companion object {
        /**
         * Page names indexed by page number, used for chip labels.
         */
        private val PAGE_LABEL = arrayOf("百度", "高德", "腾讯")
    }

    fun query(): String = currentQuery

    /**
     * Returns false whenever no query is active, so callers can use it for highlighting without
     * checking query() first.
     */
    fun matches(e: Entry): Boolean = currentQuery.isNotEmpty() && e.haystack().contains(currentQuery)

    /**
     * 关闭软键盘。
     *
     * 走 InputMethodManager.hideSoftInputFromWindow 关闭 IME，
     * 同时清除 EditText 的焦点。失败静默吞掉。
     */
    fun dismissKeyboard() {
        // Any failure is swallowed. A missing service still lets clearFocus run, but if hiding
        // throws, focus is left as it is.
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(searchField.windowToken, 0)
            searchField.clearFocus()
        } catch (_: Throwable) {}
    }
}
