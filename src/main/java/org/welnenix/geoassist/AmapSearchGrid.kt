package org.welnenix.geoassist

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 搜索页快捷金刚位（search_grid）：关闭时去除搜索框下方的彩色入口排（美食 / 酒店 / 门票 / 加油 / 超划算 / 扫街榜）。
 *
 * Two ways, as the pieces are written: the page's load data and the cached search-home storage
 * value lose the quick-entry list before the page sees them (LoadDataHooker, StorageHelperGetHooker,
 * StorageWriteHooker), and the block the page still renders is hidden by delayed passes
 * (AjxLoadHooker → [schedule] → [attempt] → [tryNext]). The network, storage and script probes
 * that were used to find where the row lives are placed only when 精简后台诊断探针 (light_runtime)
 * is off; each keeps its own log cap.
 */
object AmapSearchGrid {

    private const val AJX_VIEW = "com.autonavi.minimap.ajx3.views.AmapAjxView"
    private const val RESPONSE = "com.autonavi.core.network.inter.response.HttpResponse"
    private const val MODULE_REQUEST = "com.autonavi.minimap.ajx3.modules.net.ModuleRequest"
    private const val JS_CALLBACK = "com.autonavi.minimap.ajx3.core.JsFunctionCallback"

    /** The quick-entry cells' labels; a list or view block holding three of them is the row. */
    private val LABELS = setOf("美食", "酒店", "门票", "加油", "超划算", "扫街榜")
    /** Keys naming the row's section in the search-home data. */
    private val SECTION_KEYS = arrayOf("quicklink", "toolbox")
    private val PASS_DELAYS_MS = longArrayOf(80L, 260L, 700L, 1500L)
    /** Hiding ways tried in turn: DOM display none, view GONE, zero height. */
    private const val WAYS = 3
    private const val CHECK_MS = 120L

    val ONCE: MutableSet<String> = Collections.synchronizedSet(HashSet())
    val SEEN_URLS: MutableSet<String> = Collections.synchronizedSet(HashSet())
    val HELPER_SEEN: MutableSet<String> = Collections.synchronizedSet(HashSet())
    @Volatile var helperLogs = 0
    @Volatile var spWriteLogs = 0
    @Volatile var jsDumpCount = 0
    @Volatile private var lsLogs = 0

    /** Host classes already looked at for LocalStorage / StorageHelper shapes. */
    private val SCANNED: MutableSet<Class<*>> = Collections.synchronizedSet(HashSet())

    @JvmStatic
    fun install(cl: ClassLoader) {
        val ajx = H.cls(cl, AJX_VIEW)
        val load = arrayOf(
            String::class.java, Any::class.java, String::class.java, String::class.java, Int::class.java,
            Int::class.java, String::class.java, Long::class.java, HashMap::class.java
        )
        H.hookSig(ajx, "loadInternal", "amap_search_grid_data", LoadDataHooker(), *load)
        H.hookSig(ajx, "loadInternal", "amap_search_grid_load", AjxLoadHooker(), *load)
        val probes = !Config.visible("light_runtime")
        // AJX modules share ModuleRequest's base class: each new module class is looked at once for
        // the LocalStorage methods and the StorageHelper it works through.
        val base = H.cls(cl, MODULE_REQUEST)?.superclass?.takeIf { it != Any::class.java }
        base?.declaredConstructors?.forEach { c ->
            H.hook(c, "amap_search_grid_modules", XposedInterface.Hooker { chain ->
                chain.proceed().also { chain.thisObject?.let { runCatching { scanModule(it.javaClass, probes) } } }
            })
        } ?: H.log(Log.WARN, "NKGeo", "event=search_grid_miss what=ajx_module_base")
        if (!probes) {
            H.log(Log.INFO, "NKGeo", "event=search_grid_probes on=false reason=light_runtime")
            return
        }
        installProbes(cl, ajx)
    }

    /** The network and script probes (light_runtime off). */
    private fun installProbes(cl: ClassLoader, ajx: Class<*>?) {
        val resp = H.cls(cl, RESPONSE)
        H.hookSig(resp, "getResponseBodyString", "amap_search_grid_body", ResponseBodyHooker())
        val req = H.cls(cl, MODULE_REQUEST)
        val cb = H.cls(cl, JS_CALLBACK)
        // Callbacks handed the response: ModuleRequest's own methods and its nested classes'.
        if (req != null && resp != null) for (c in listOf(req) + runCatching { req.declaredClasses.toList() }.getOrDefault(emptyList())) {
            for (m in declared(c)) {
                val p = m.parameterTypes
                if (p.isNotEmpty() && p[0] != Any::class.java && p[0].isAssignableFrom(resp)) H.hook(m, "amap_search_grid_cb", AjxCallbackHooker())
            }
        }
        // Fetches taking the option JSON as their second argument and a JS callback.
        for (m in declared(req)) {
            val p = m.parameterTypes
            if (p.size >= 2 && p[1] == String::class.java && cb != null && cb in p) H.hook(m, "amap_search_grid_fetch", RequestOptionProbeHooker())
        }
        // Requests are built from their URL: the request class HttpResponse.getRequest() returns.
        val request = runCatching { resp?.getMethod("getRequest")?.returnType }.getOrNull()
        request?.declaredConstructors?.filter { it.parameterTypes.firstOrNull() == String::class.java }
            ?.forEach { H.hook(it, "amap_search_grid_url", RequestUrlProbeHooker()) }
        // Page scripts reach the AJX view through its load methods.
        for (m in declared(ajx)) {
            val p = m.parameterTypes
            if (m.name.startsWith("load") && p.isNotEmpty() && (p[0] == String::class.java || p[0] == Any::class.java)) {
                H.hook(m, "amap_search_grid_js", JsDumpHooker())
            }
        }
        val sp = H.cls(null, "android.app.SharedPreferencesImpl")
        H.hookSig(sp, "getString", "amap_search_grid_sp", SharedPrefsHooker(), String::class.java, String::class.java)
        H.hookSig(H.cls(null, "android.app.SharedPreferencesImpl\$EditorImpl"), "putString", "amap_search_grid_spw",
            SpWriterHooker(), String::class.java, String::class.java)
        H.log(Log.INFO, "NKGeo", "event=search_grid_probes on=true")
    }

    /**
     * One AJX module class: the LocalStorage module is the one declaring getItem, setItemSync and
     * preferenceExist; the StorageHelper is the class among its field and method types with get(key)
     * returning String and all() returning a Map; setString(module, key, value, ...) is looked for
     * on both.
     */
    private fun scanModule(c: Class<*>, probes: Boolean) {
        if (!SCANNED.add(c)) return
        val names = declared(c).map { it.name }.toSet()
        if (!names.containsAll(listOf("getItem", "setItemSync", "preferenceExist"))) return
        if (probes) {
            H.hookDeclared(c, "getItem", "amap_search_grid_ls", LsGetItemHooker())
            H.hookDeclared(c, "getItemEncrypted", "amap_search_grid_ls", LsGetItemEncryptedHooker())
            H.hookDeclared(c, "getAllItems", "amap_search_grid_ls", LsGetAllItemsHooker())
            H.hookDeclared(c, "getAllItemsEncryptedSync", "amap_search_grid_ls", LsGetAllItemsEncryptedHooker())
            H.hookDeclared(c, "preferenceExist", "amap_search_grid_ls", LsPreferenceExistHooker())
            H.hookDeclared(c, "setItemSync", "amap_search_grid_ls", LsSetItemSyncHooker())
        }
        val near = LinkedHashSet<Class<*>>()
        runCatching { c.declaredFields.forEach { near.add(it.type) } }
        declared(c).forEach { near.add(it.returnType); near.addAll(it.parameterTypes) }
        val helper = near.firstOrNull { k ->
            !k.isPrimitive && !k.name.startsWith("java") &&
                declared(k).any { it.name == "get" && it.parameterTypes.contentEquals(arrayOf(String::class.java)) && it.returnType == String::class.java } &&
                declared(k).any { it.name == "all" && it.parameterTypes.isEmpty() && Map::class.java.isAssignableFrom(it.returnType) }
        }
        if (helper != null) {
            H.hookSig(helper, "get", "amap_search_grid_helper", StorageHelperGetHooker(), String::class.java)
            if (probes) H.hookSig(helper, "all", "amap_search_grid_helper", StorageHelperAllHooker())
        }
        for (k in listOfNotNull(c, helper)) for (m in declared(k)) {
            val p = m.parameterTypes
            if (m.name == "setString" && p.size >= 3 && p.take(3).all { it == String::class.java }) {
                H.hook(m, "amap_search_grid_write", StorageWriteHooker())
            }
        }
        H.log(Log.INFO, "NKGeo", "event=search_grid_storage module=${c.name} helper=${helper?.name}")
    }

    /** Methods [c] and its host superclasses declare (framework classes left out). */
    internal fun declared(c: Class<*>?): List<Method> {
        val out = ArrayList<Method>()
        var k = c
        while (k != null && !k.name.startsWith("android.") && !k.name.startsWith("java.")) {
            runCatching { out.addAll(k!!.declaredMethods) }
            k = k.superclass
        }
        return out
    }

    /** 搜索页快捷金刚位关闭 = 去除该排。 */
    fun off(): Boolean = !Config.visible("search_grid")

    fun urlOf(resp: Any?): String? = AmapFeed1521.urlOf(resp)

    fun shorten(url: String?): String = AmapFeed1521.shorten(url)

    /** Short, one-line head of a body for the log; "null" for none. */
    fun head(s: String?): String = s?.take(120)?.replace('\n', ' ') ?: "null"

    /** The search-home data endpoint ("search_home", "searchhome", "search/home" ...). */
    fun isSearchHome(url: String?): Boolean =
        url != null && url.lowercase().replace("_", "").replace("-", "").replace("/", "").contains("searchhome")

    /** The JSON arrays in a body as path:length, up to 16, to find where the row's list sits. */
    fun describeArrays(body: String): String {
        val out = ArrayList<String>()
        fun walk(x: Any?, path: String, depth: Int) {
            if (out.size >= 16 || depth > 5) return
            when (x) {
                is JSONObject -> x.keys().forEach { walk(x.opt(it), "$path.$it", depth + 1) }
                is JSONArray -> {
                    out.add("$path:${x.length()}")
                    if (x.length() > 0) walk(x.opt(0), "$path[0]", depth + 1)
                }
            }
        }
        runCatching { walk(JSONTokener(body).nextValue(), "", 0) }
        return out.joinToString(",", "[", "]")
    }

    /** The largest String in a script argument: itself, its elements, or its fields. */
    fun biggestString(x: Any?): String? {
        val all = ArrayList<String>()
        when (x) {
            is String -> return x
            is Array<*> -> x.filterIsInstanceTo(all)
            is Iterable<*> -> x.filterIsInstanceTo(all)
            null -> return null
            else -> runCatching {
                x.javaClass.declaredFields.forEach { f -> f.isAccessible = true; (f.get(x) as? String)?.let(all::add) }
            }
        }
        return all.maxByOrNull { it.length }
    }

    /** Saves a dumped script where the capture files go (the Download folder first). */
    fun writeDump(view: View, name: String, src: String): String? = CaptureLog.publish(view.context, name, src)

    /** The load data's kind and top-level keys, once per kind and size. */
    fun logLoadData(data: Any?) {
        val text = data?.toString() ?: "null"
        if (!ONCE.add("ld:" + (data?.javaClass?.name) + ":" + text.length)) return
        val keys = when (data) {
            is Map<*, *> -> data.keys.toString()
            is JSONObject -> data.keys().asSequence().toList().toString()
            else -> runCatching { (JSONTokener(text).nextValue() as? JSONObject)?.keys()?.asSequence()?.toList() }.getOrNull()?.toString() ?: "-"
        }
        H.log(Log.INFO, "NKGeo", "event=search_grid_loaddata cls=${data?.javaClass?.simpleName} len=${text.length} keys=$keys")
    }

    /**
     * A copy of the load data without the row, of the same kind as given (JSON text, JSONObject or
     * Map); null when nothing was removed or the kind is unknown.
     */
    fun stripToolbox(data: Any?): Any? = when (data) {
        is String -> pruneSearchHome(data)
        is JSONObject -> JSONObject(data.toString()).takeIf { prune(it) }
        is Map<*, *> -> {
            val copy = HashMap<Any?, Any?>(data)
            var changed = copy.keys.removeAll { k -> SECTION_KEYS.any { k.toString().lowercase().contains(it) } }
            for ((k, v) in copy.entries.toList()) {
                val cleaned = if (v is String) pruneSearchHome(v) else stripToolbox(v)
                if (cleaned != null) { copy[k] = cleaned; changed = true }
            }
            if (changed) copy else null
        }
        else -> null
    }

    /** The cached search-home value without the row; null when it is not JSON or nothing matched. */
    fun pruneSearchHome(value: String): String? = try {
        val root = JSONTokener(value).nextValue()
        if ((root is JSONObject || root is JSONArray) && prune(root)) root.toString() else null
    } catch (_: Throwable) {
        null
    }

    /**
     * Removes the row in place: keys naming its section (quicklink / toolbox) and the entries of any
     * list whose items carry three or more of the row's labels. True when something went.
     */
    private fun prune(x: Any?): Boolean {
        var changed = false
        when (x) {
            is JSONObject -> for (k in x.keys().asSequence().toList()) {
                if (SECTION_KEYS.any { k.lowercase().contains(it) }) { x.remove(k); changed = true } else if (prune(x.opt(k))) changed = true
            }
            is JSONArray -> if (labelled(x) >= 3) {
                while (x.length() > 0) x.remove(x.length() - 1)
                changed = true
            } else for (i in 0 until x.length()) if (prune(x.opt(i))) changed = true
        }
        return changed
    }

    private fun labelled(a: JSONArray): Int = (0 until a.length()).count { i ->
        val o = a.optJSONObject(i) ?: return@count false
        o.keys().asSequence().any { (o.opt(it) as? String) in LABELS }
    }

    /** One AJX LocalStorage call: each op/namespace/key once, up to 60 lines. */
    fun lsLog(op: String, a: Any?, b: Any?, c: Any?) {
        if (lsLogs >= 60 || !ONCE.add("ls:$op:$a:$b")) return
        lsLogs++
        H.log(Log.INFO, "NKGeo", "event=search_grid_ls op=$op a=$a b=${head(b?.toString())} r=${head(c?.toString())}")
    }

    /** Each distinct requested URL (query dropped), within the 40 slots shared with the fetch options. */
    fun noteUrl(url: String) {
        val u = url.substringBefore('?')
        if (SEEN_URLS.size < 40 && SEEN_URLS.add(u)) H.log(Log.INFO, "NKGeo", "event=search_grid_url url=${shorten(u)}")
    }

    /** A strip decision, once per action and reason. */
    fun stripLog(action: String, reason: String, count: Int) {
        if (ONCE.add("strip:$action:$reason")) H.log(Log.INFO, "NKGeo", "event=search_grid_strip action=$action reason=$reason n=$count")
    }

    fun stack(): String = Throwable().stackTrace.drop(2).take(8)
        .joinToString("<") { it.className.substringAfterLast('.') + "." + it.methodName }

    /** The module a StorageHelper is bound to: its first String field. */
    fun moduleOf(helper: Any?): String? {
        var k: Class<*>? = helper?.javaClass
        while (k != null && k != Any::class.java) {
            for (f in k.declaredFields) {
                if (f.type != String::class.java || java.lang.reflect.Modifier.isStatic(f.modifiers)) continue
                runCatching { f.isAccessible = true; (f.get(helper) as? String)?.let { return it } }
            }
            k = k.superclass
        }
        return null
    }

    // ---- delayed passes over the rendered page ----

    /** The first pass; each pass that still finds the row visible hands it to [tryNext], then posts the next. */
    fun schedule(page: View) = page.postDelayed(AttemptRunnable(page, 0), PASS_DELAYS_MS[0])

    fun attempt(page: View, pass: Int) {
        if (!off()) return
        try {
            if (page.isAttachedToWindow) findBlock(page)?.let { (block, node) ->
                if (block.isShown && block.height > 0) tryNext(page, block, (block as? ViewGroup)?.childCount ?: 0, pass, node, 0)
            }
        } catch (t: Throwable) {
            H.log(Log.WARN, "NKGeo", "event=search_grid_attempt_err pass=$pass $t")
        }
        val next = pass + 1
        if (next < PASS_DELAYS_MS.size) page.postDelayed(AttemptRunnable(page, next), PASS_DELAYS_MS[next] - PASS_DELAYS_MS[pass])
    }

    /**
     * Way [idx] of hiding [block]; the check after it posts way idx + 1 when the block still shows.
     * Way 0 sets the DOM node's display to none, way 1 makes the view GONE, way 2 gives it no height.
     */
    fun tryNext(page: View, block: View, cells: Int, pass: Int, node: String, idx: Int) {
        if (!off() || !block.isAttachedToWindow) return
        if (idx > 0 && (!block.isShown || block.height == 0)) {
            H.log(Log.INFO, "NKGeo", "event=search_grid_removed via=dom_hide way=${idx - 1} pass=$pass cells=$cells node=$node")
            return
        }
        if (idx >= WAYS) {
            H.log(Log.WARN, "NKGeo", "event=search_grid_hide_failed pass=$pass cells=$cells node=$node")
            return
        }
        when (idx) {
            0 -> displayKey(block)?.let { AmapMinePage.setDisplay(block, it, AmapMinePage.DISPLAY_NONE) }
            1 -> block.visibility = View.GONE
            else -> block.layoutParams?.let { it.height = 0; block.layoutParams = it }
        }
        block.postDelayed(TryNextRunnable(page, block, cells, pass, node, idx), CHECK_MS)
    }

    private fun displayKey(v: View): Int? = runCatching {
        v.javaClass.classLoader!!.loadClass("com.autonavi.jni.ajx3.dom.KeyDefine")
            .getMethod("name2Type", String::class.java).invoke(null, "display") as Int
    }.getOrNull()?.takeIf { it != 0 }

    /** The row and a short description of its DOM node (id or class), else of its view. */
    private fun findBlock(page: View): Pair<View, String>? {
        val block = holderOf(page, LABELS, 3) ?: return null
        val node = AmapMinePage.nodeOf(block)
        return block to (node?.let { AmapMinePage.attr(it, "id") ?: AmapMinePage.attr(it, "class") } ?: block.javaClass.simpleName)
    }

    /**
     * The lowest view below [root] (never [root] itself) holding the most distinct [labels] (at least [min]); a cell is
     * known by its text or its DOM node's text.
     */
    internal fun holderOf(root: View, labels: Set<String>, min: Int): View? {
        val cells = ArrayList<Pair<View, String>>()
        fun walk(v: View, depth: Int) {
            if (depth > 16) return
            textOf(v)?.takeIf { it in labels }?.let { cells.add(v to it) }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(root, 0)
        val count = LinkedHashMap<View, MutableSet<String>>()
        for ((c, text) in cells) {
            var p = c.parent as? View
            var up = 0
            while (p != null && p !== root && up++ < 6) {
                count.getOrPut(p) { HashSet() }.add(text)
                p = p.parent as? View
            }
        }
        val best = count.values.maxOfOrNull { it.size } ?: return null
        if (best < min) return null
        fun depth(v: View): Int = generateSequence(v.parent) { it.parent }.count()
        return count.entries.filter { it.value.size == best }.maxByOrNull { depth(it.key) }?.key
    }

    private fun textOf(v: View): String? = (v as? TextView)?.text?.toString()?.trim()
        ?: AmapMinePage.nodeOf(v)?.let { AmapMinePage.attr(it, "text") }?.trim()
}
