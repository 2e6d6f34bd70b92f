/*
 * Holds the Baidu panel's categories with their rows of key, title and note, and the default state
 * of every key. Cfg falls back on defaultVisible when a key is unset, including the install gates
 * of the *_off keys. It writes POWER_KEYS all at once for the one-step power clean-up.
 */
package org.welnenix.bgeo

// 百度面板各分类的 [key, 标题, 说明] 与默认保留态集中于此；只列有代码读取的键。
class Spec private constructor() {

    // 一项配置：键、标题、说明；invert=true 时开关显示与存储值相反（存 true = 拦截）。
    class Row(@JvmField val key: String?, @JvmField val title: String?, @JvmField val note: String?, @JvmField val invert: Boolean = false)

    /**
     * Ids are not contiguous (4 is absent), so a category has to be found by its id, not by its
     * position in the array.
     */
    class Cat(@JvmField val id: Int, @JvmField val title: String, @JvmField val rows: Array<Row>)

    /**
     * How defaultVisible treats keys: "push_off" is in POWER_KEYS and gives false; "mine_car"
     * gives true; a null key matches none of the exclusions and also gives true.
     */
    companion object {
        // 后台省电七项（BaiduPower 的安装闸门）；「一键净化」全部写为 true。
        @JvmField
        val POWER_KEYS = arrayOf(
            "push_hard_off", "push_off", "push_kill_off",
            "subproc_off", "subproc_job_off", "subproc_widget_off", "track_off"
        )

        // 分类 id 即 BaiduPanel 的取用键；没有代码读取的分类不放开关。
        private val CATS = arrayOf(
            Cat(0, "底部标签", emptyArray()),
            Cat(1, "首页工具宫格", emptyArray()),
            Cat(2, "首页顶部", emptyArray()),
            Cat(3, "首页卡片", emptyArray()),
            Cat(5, "首页浮层", emptyArray()),
            Cat(6, "「我的」页卡片", arrayOf(
                Row("mine_grid", "常用功能宫格", null),
                Row("mine_car", "我的车辆", null),
                Row("mine_voice", "语音包", "含旧版语音包卡片。"),
                Row("mine_carnav", "车标", null),
                Row("mine_sport", "运动", null),
                Row("mine_build", "地图共建与贡献", null),
                Row("mine_ops", "运营活动（金币、理财、商城）", null),
                Row("mine_ad", "广告横幅", null),
                Row("mine_sign", "签到", "关闭后同时隐藏签到按钮。"),
            )),
            Cat(7, "兴趣点", arrayOf(
                Row("map_poi", "兴趣点与店名", null),
            )),
            Cat(8, "搜索快捷入口", emptyArray()),
            Cat(9, "路线页卡片", emptyArray()),
            Cat(10, "地点详情推广位", emptyArray()),
        )

        /**
         * Hands out the private array itself rather than a copy, so anything written into it
         * changes CATS for every later caller.
         */
        @JvmStatic fun cats(): Array<Cat> = CATS

        // 用户从未设置时的默认保留态：后台七项默认不拦截，调试日志与自动瘦身默认关，其余默认显示。
        @JvmStatic
        fun defaultVisible(key: String?): Boolean =
            key != Cfg.K_DEBUG && key != "slim_auto" && key !in POWER_KEYS

        // 「我的」页精简总控（mine_apply）；关闭时所有卡片保留。
        @JvmStatic fun mineEnabled(): Boolean = Cfg.visible("mine_apply", defaultVisible("mine_apply"))
    }
}
