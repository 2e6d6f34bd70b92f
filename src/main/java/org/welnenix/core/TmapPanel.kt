/*
 * Adapts the Spec categories and rows into panel groups and routes switch reads and writes through
 * App, Cfg and MainHook. groups() binds App and merges learned tools into Spec before reading
 * categories, so the list reflects the latest catalog. Every accessor catches Throwable and falls
 * back to a neutral answer: false, or the Spec default for reads.
 */
package org.welnenix.core

import org.welnenix.tgeo.App
import org.welnenix.tgeo.Cfg
import org.welnenix.tgeo.MainHook
import org.welnenix.tgeo.ReportReceiver
import org.welnenix.tgeo.Spec

/**
 * 腾讯版面板适配器：把 Spec 的分类与行转换成面板分组，并读写开关。
 */
class TmapPanel private constructor() {
    companion object {
        @JvmStatic
        fun groups(): Array<PanelTypes.Group> {
            App.ensureBound()
            syncLearnedTools()
            val cats = Spec.cats()
            val result = ArrayList<PanelTypes.Group>(cats.size)
            for (category in cats) {
                // 特殊功能分类（CAT_DIAG）额外在最前面加入悬浮窗入口开关。
                val floatRow = category.id == Spec.CAT_DIAG
                val rows = ArrayList<PanelTypes.Item>(category.rows.size + (if (floatRow) 1 else 0))
                if (floatRow) {
                    rows.add(PanelTypes.Item(
                        "float_enabled",
                        "悬浮窗入口（悬浮球）",
                        "打开显示可拖动悬浮球；关闭后彻底移除悬浮层，可随时点击地图右上角工具栏中的「Mapadkiller」重新打开本面板。"))
                }
                for (row in category.rows) {
                    rows.add(PanelTypes.Item(
                        row.key ?: "",
                        row.title,
                        row.note,
                        row.key == "slim_auto",
                        false))
                }
                val group = PanelTypes.Group(
                    category.title,
                    rows.toTypedArray(),
                    category.subtitle,
                    floatRow)
                result.add(group)
            }
            return result.toTypedArray()
        }

        @JvmStatic
        fun writable(): Boolean {
            // Returns true only when binding succeeds and a service handle exists. Any exception
            // counts as not writable.
            return try { App.ensureBound(); App.svc() != null } catch (_: Throwable) { false }
        }

        @JvmStatic
        fun hasStored(key: String): Boolean {
            // The store read() asks: the service's group as App.read uses it, else the Cfg store.
            return try { (App.remote() ?: Cfg.prefs())?.contains(key) == true } catch (_: Throwable) { false }
        }

        @JvmStatic
        fun read(key: String): Boolean {
            // The Spec default serves both as App.read's fallback and as the result when reading
            // throws, so a failure yields that same default.
            return try { App.read(key, Spec.defaultChecked(key, Spec.APP_READ)) }
            catch (_: Throwable) { Spec.defaultChecked(key, Spec.APP_READ) }
        }

        @JvmStatic
        fun write(key: String, value: Boolean): Boolean {
            return try { App.write(key, value) } catch (_: Throwable) { false }
        }

        @JvmStatic fun invalidate() { Cfg.invalidate() }

        @JvmStatic
        fun apply(key: String) { MainHook.onConfigChanged(key) }

        @JvmStatic
        fun syncLearnedTools() {
            try {
                val app = App.app() ?: return
                val catalog = ReportReceiver.catalog(app) ?: return
                // Passes the catalog's first two elements to Spec. If there is no app or no
                // catalog, or any error occurs, Spec is left unchanged.
                Spec.learnTools(catalog[0], catalog[1])
            } catch (_: Throwable) {
            }
        }
    }
}
