/*
 * Builds the settings panel's group layout and handles every toggle read and write, catching each
 * Throwable so a failure gives back a default value or false instead of reaching the caller.
 * groups() puts together fixed group definitions whose sections come either from Spec categories
 * chosen by id or from a hardcoded list. Reads go through App.read with Spec.defaultVisible as the
 * fallback. Each key's first read is logged, up to 40 lines in total, using an atomic counter and
 * a synchronized set shared across threads.
 */
package org.welnenix.core

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import org.welnenix.bgeo.Cfg
import org.welnenix.bgeo.Spec

/**
 * 面板读写收口。
 *
 * 写入一律走 App.write()。
 *
 * 任何分支抛错都不传导给宿主（返回默认/false）。
 */
class BaiduPanel private constructor() {

    companion object {
        /**
         * Number of read-diagnostic lines logged so far, capped at 40 by tracePanelRead.
         */
        private val PANEL_LOG = AtomicInteger()
        /**
         * Keys that have already had their first read logged, so each key is logged at most once.
         */
        private val PANEL_SEEN: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

        /** 面板分组：各分组的开关列表与说明。 */
        @JvmStatic fun groups(): Array<PanelTypes.Group> = arrayOf(
            PanelTypes.Group("首页", sections(2, 3, 5),
                "所有开关统一：打开 = 显示保留，关闭 = 去除隐藏。"),
            PanelTypes.Group("首页工具", sections(1),
                "所有开关统一：打开 = 显示，关闭 = 从宫格去除。"),
            PanelTypes.Group("搜索与路线", sections(8, 10, 9),
                "搜索快捷入口、地点详情推广位与路线页卡片（打开 = 显示，关闭 = 去除）。"),
            PanelTypes.Group("地图图层", sections(7),
                "打开 = 显示对应兴趣点与店名，关闭 = 去除隐藏；地名、街道与路网始终保留。重开百度生效。"),
            PanelTypes.Group("我的页", sections(6),
                "打开 = 显示保留，关闭 = 去除隐藏。"),
            PanelTypes.Group("底栏", sections(0),
                "打开 = 显示该标签，关闭 = 去除隐藏（剩余标签均分）。"),
            PanelTypes.Group("特殊功能", powerSections(), null,
                "所有扩展控制、后台省电、应用瘦身与诊断统一在此；打开 = 允许运行，关闭 = 拦截去除。⚠ 后台项改动后需强停重开百度 22.2.20 生效。",
                object : PanelTypes.Action {
                    override fun label(): String = "一键净化省电（关闭后台冗余项）"
                    // Any Throwable from enableAllPower turns into a result of 0 for the caller.
                    override fun run(): Int = try { Cfg.enableAllPower() } catch (_: Throwable) { 0 }
                }, true)
        )

        /** 按分类 id 取 Spec 分类，转换为面板开关列表。 */
        private fun sections(vararg ids: Int): Array<Array<Any>> {
            // Sections follow the order of the ids argument, not Spec's order, so sections(2, 3,
            // 5) yields categories 2, 3 and 5 in that order. An id with no matching category adds
            // nothing, and a null row key or title becomes an empty string.
            val cats = Spec.cats()
            val out = java.util.ArrayList<Array<Any>>()
            for (id in ids) for (c in cats) if (c.id == id)
                out.add(arrayOf(c.title, c.rows.map { PanelTypes.Item(it.key ?: "", it.title ?: "", it.note, false, it.invert) }.toTypedArray()))
            return out.toTypedArray()
        }

        /** 特殊功能分组：后台运行与推送 / 总控与瘦身。 */
        private fun powerSections(): Array<Array<Any>> = arrayOf(
            arrayOf("后台运行与推送", arrayOf(
                PanelTypes.Item("push_hard_off", "推送长连接（硬档）", "打开 = 允许推送长连接；关闭 = 彻底拦截以省电。", invert = true),
                PanelTypes.Item("push_off", "推送消息处理", "打开 = 正常收发推送；关闭 = 拦截推送消息。", invert = true),
                PanelTypes.Item("push_kill_off", "推送通道服务（激进档）", "打开 = 保留服务；关闭 = 通道服务起来即退出。", invert = true),
                PanelTypes.Item("subproc_off", "后台常驻服务", "打开 = 保留后台服务；关闭 = 拦截更新等非必要常驻服务。", invert = true),
                PanelTypes.Item("subproc_job_off", "后台周期定时任务", "打开 = 保留定时唤醒；关闭 = 拦截 Alarm / Job / Work。", invert = true),
                PanelTypes.Item("subproc_widget_off", "桌面小组件周期刷新", "打开 = 允许标准刷新；关闭 = 拦截周期更新广播。", invert = true),
                PanelTypes.Item("track_off", "第三方统计埋点", "打开 = 允许统计上报；关闭 = 阻止统计 SDK 初始化。", invert = true),
            )),
            arrayOf("总控与瘦身", arrayOf(
                PanelTypes.Item("mine_apply", "启用「我的」页精简规则（总控）", "关闭后「我的」页恢复全部原生卡片。"),
                PanelTypes.Item("slim_auto", "启动时自动瘦身清理", "每 24 小时启动后自动清理开屏缓存、崩溃日志与临时安装包（保留账号与离线地图）。", default = true),
                PanelTypes.Item("float_enabled", "悬浮窗入口（悬浮球）", "打开显示可拖动悬浮球；关闭后彻底移除悬浮层，可随时点击地图右上角工具栏中的「Mapadkiller」重新打开本面板。", invert = false),
                PanelTypes.Item("debug_log", "调试日志", "记录适配错误及收银台调用阶段日志；重开百度生效。"),
            ))
        )

        /** 配置是否可写（失败视为不可写）。 */
        @JvmStatic fun writable(): Boolean = try { FloatingConfig.writable() } catch (_: Throwable) { false }

        /**
         * True only when prefs is non-null and already holds the key; a null prefs object or an
         * exception gives false.
         */
        @JvmStatic fun hasStored(key: String): Boolean = try {
            Cfg.prefs()?.contains(key) == true
        } catch (_: Throwable) { false }

        /** 读当前位（失败回落默认）。 */
        @JvmStatic fun read(key: String): Boolean {
            return try {
                // The Spec default serves both as the value for a missing key and, in the catch
                // block, as the result when reading fails.
                val v = org.welnenix.bgeo.App.read(key, Spec.defaultVisible(key))
                tracePanelRead(key, v)
                v
            } catch (_: Throwable) {
                Spec.defaultVisible(key)
            }
        }

        /** 面板读诊断：每键首读记一行，总数上限 40。 */
        private fun tracePanelRead(key: String, v: Boolean) {
            // Cheap early exit once the cap is reached, so the set stops growing after 40 lines.
            if (PANEL_LOG.get() >= 40) return
            if (!PANEL_SEEN.add(key)) return
            // Two threads can both pass the first check near the cap; incrementAndGet makes sure
            // no more than 40 lines are written.
            if (PANEL_LOG.incrementAndGet() > 40) return
            Cfg.log(
                "event=cfg_panel_r pid=${android.os.Process.myPid()} key=$key v=$v backend=${Cfg.backend()}"
            )
        }

        @JvmStatic fun mapPoiVisible(): Boolean {
            return try {
                // Unlike read, a failure here gives false (hidden) rather than the Spec default.
                Cfg.visible("map_poi", Spec.defaultVisible("map_poi"))
            } catch (_: Throwable) {
                false
            }
        }

        /** 写入开关；失败返回 false。 */
        @JvmStatic fun write(key: String, value: Boolean): Boolean = try {
            org.welnenix.bgeo.App.write(key, value)
        } catch (_: Throwable) { false }

        /** 使配置缓存失效（失败吞掉）。 */
        @JvmStatic fun invalidate() { try { Cfg.invalidate() } catch (_: Throwable) { } }

        /** 写入后的按键联动钩子，当前无操作。 */
        @JvmStatic fun apply(key: String) {
        }
    }
}
