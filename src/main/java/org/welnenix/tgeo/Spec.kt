/*
 * Defines the module's catalogue of switches: each setting is a Row with a key, title and note,
 * and Rows are grouped into Cat categories that cats() builds once and caches. Default states come
 * from defaultVisible, which checks fixed off-lists, then the tab prefix, then the tool prefix.
 * effectiveVisible puts the parent switches over any Read, so a closed bottom bar or tool grid
 * hides all of its children. The tool list merges a built-in id=title table with tools reported
 * through learnTools, and learning clears the tool and category caches so that the next cats()
 * call rebuilds them.
 */
package org.welnenix.tgeo

import java.util.Collections

// 各开关的 [key, 标题, 说明] 与工具 id↔名 映射集中于此。
// key 是模块配置键（持久化与 Hook 读取都用它）。
class Spec private constructor() {

    // 一项配置：键、标题（用户可见文案）、说明（Row 内的副标）。master=true 为总开关，不计入「隐藏数」。
    class Row(@JvmField val key: String?, @JvmField val title: String, @JvmField val note: String?, @JvmField val master: Boolean)

    /**
     * A settings category: id is one of the CAT_ constants, and rows is shown in array order, with
     * hiddenCount counting over it.
     */
    class Cat(@JvmField val id: Int, @JvmField val title: String, @JvmField val subtitle: String, @JvmField val rows: Array<Row>)

    // 读一个键「保留=true」态的只读视图。Hook 侧与 App 侧各有一份实现（HOOK_READ / APP_READ）。
    fun interface Read { fun visible(key: String): Boolean }

    /**
     * Category ids are plain numbers and do not follow the order in which cats() lists the
     * categories.
     */
    companion object {
        const val CAT_HOME = 3
        const val CAT_TOOLS = 2
        const val CAT_CONTENT = 4
        const val CAT_MINE = 5
        const val CAT_BAR = 1
        const val CAT_MAP = 6
        const val CAT_DIAG = 7

        // 底部入口 [id, 标题]；配置键为 "tab_"+id。
        @JvmField
        val TABS = arrayOf(
            arrayOf("homePage", "首页"), arrayOf("explorePage", "探索"),
            arrayOf("planPage", "行程"), arrayOf("mePage", "我的"),
            arrayOf("nearbyPage", "附近")
        )

        /**
         * Persisted setting keys; K_TAB and K_TOOL are prefixes, joined with a tab id or tool id
         * to make a per-item key.
         */
        const val K_BAR = "ui_bottom_bar"
        const val K_TOOLS = "ui_tool_grid"
        const val K_TAB = "tab_"
        const val K_TOOL = "tool_"
        const val K_TOOL_PRESET = "ui_tool_preset"
        const val TOOL_PRESET_COUNT = 5
        const val K_TOOLS_ALLOWLIST = "ui_tools_allowlist"
        const val K_HOME_FAV = "ui_home_fav"
        const val K_HOME_FEED = "ui_home_feed"
        const val K_HOME_BANNER = "ui_home_banner"
        const val K_MY_POINTS = "my_points"
        const val K_MY_FAVORITES = "my_favorites"
        const val K_MY_PERSONALIZATION = "my_personalization"
        const val K_MY_MINIPROGRAM = "my_miniprogram"
        const val K_MY_VEHICLE = "my_vehicle"
        const val K_MY_ACTIVITY_ZONE = "my_activity_zone"
        const val K_LOOK_AND_LOOK = "ui_look_and_look"
        const val K_SEEK_CHIPS = "ui_seek_chips"
        const val K_MAP_ICONS = "ui_map_icons"
        const val K_MAP_ANNOTATIONS = "ui_map_annotations"
        const val K_POI_RICH = "ui_poi_rich"
        const val K_POI_APP_RICH = "ui_poi_app_rich"
        const val K_POI_BUILDING = "ui_poi_building"
        const val K_POI_3D = "ui_poi_3d"
        const val K_POI_LANDMARK = "ui_poi_landmark"

        // Hook 侧经 Cfg 读取
        @JvmField
        val HOOK_READ: Read = Read { key: String -> Cfg.visible(key, defaultVisible(key)) }

        // 默认隐藏清单。
        private val DEFAULT_OFF: Set<String> = Collections.unmodifiableSet(LinkedHashSet(listOf(
            K_SEEK_CHIPS,
            K_HOME_FEED, K_HOME_BANNER, K_LOOK_AND_LOOK,
            K_MY_POINTS, K_MY_MINIPROGRAM, K_MY_ACTIVITY_ZONE
        )))
        // 默认显示的工具。
        private val DEFAULT_ON_TOOLS: Array<String> = arrayOf(
            "car", "bus", "aidingdang", "taxi",
            "cycle", "motor", "offline", "commuting_set", "etabus", "locationShare",
            "signin", "walk", "edog", "zizhichebiao", "more"
        )
        // 默认显示工具的不可变集合。
        private val DEFAULT_ON_IDS: Set<String> = Collections.unmodifiableSet(LinkedHashSet(listOf(*DEFAULT_ON_TOOLS)))
        // App 侧读自家设置（未设置时取 defaultVisible）
        @JvmField
        val APP_READ: Read = Read { key: String -> App.read(key, defaultVisible(key)) }

        // 用户从未设置时的默认保留态：调试日志、自动瘦身、工具预设与默认隐藏清单为关；底栏仅首页与我的为开；工具按默认清单。
        @JvmStatic
        fun defaultVisible(key: String?): Boolean {
            // A null key counts as visible, so callers that pass keyless rows get a harmless
            // default.
            if (key == null) return true
            if ("debug_log" == key || "slim_auto" == key) return false
            if (K_TOOL_PRESET == key) return false
            if (DEFAULT_OFF.contains(key)) return false
            // Example: "tab_homePage" and "tab_mePage" give true, and "tab_nearbyPage" gives
            // false, so only two bottom-bar entries start out shown.
            if (key.startsWith("tab_")) return "tab_" + "homePage" == key || "tab_" + "mePage" == key
            // Example: "tool_bus" strips to "bus", which is on the default list, so it gives true;
            // "tool_jipiao" gives false.
            if (key.startsWith("tool_")) return defaultToolVisible(key.substring("tool_".length))
            return true
        }

        // 工具默认保留态：仅在默认清单中的工具默认可见；空 id 视为可见。
        @JvmStatic
        fun defaultToolVisible(toolId: String?): Boolean {
            // A bare "tool_" key strips to an empty id and falls into this branch, so it stays
            // visible.
            if (toolId == null || toolId.isEmpty()) return true
            return DEFAULT_ON_IDS.contains(toolId)
        }

        @JvmStatic
        @Throws(CloneNotSupportedException::class)
        fun defaultOnTools(): Array<String> = DEFAULT_ON_TOOLS.clone()

        /**
         * Matches defaultVisible for every key, including null, which gives true in both.
         */
        @JvmStatic
        fun defaultChecked(key: String?, r: Read?): Boolean {
            if (key == null) return true
            return defaultVisible(key)
        }

        // 父项（底栏 / 工具宫格）关闭时其子项一律视为不可见。
        @JvmStatic
        fun effectiveVisible(key: String?, r: Read): Boolean {
            // Parent keys "ui_bottom_bar" and "ui_tool_grid" do not start with "tab_" or "tool_",
            // so checking a parent never reaches its own prefix test.
            if (key == null) return true
            // Example: with the bar off, "tab_homePage" reads as hidden even if its own stored
            // value is true.
            if (key.startsWith(K_TAB) && !r.visible(K_BAR)) return false
            if (key.startsWith(K_TOOL) && !r.visible(K_TOOLS)) return false
            return r.visible(key)
        }

        // 某分类当前被隐藏的项数（用于「N项已隐藏」），不计总开关与无键行。
        @JvmStatic
        fun hiddenCount(c: Cat, r: Read): Int {
            // Rows with master=true, such as the bar, tool-grid and map-annotation switches, and
            // the keyless placeholder row are not counted. Each counted row is judged by
            // effectiveVisible, so closing a parent counts all of its children.
            var n = 0
            for (row in c.rows) {
                if (row.master || row.key == null) continue
                if (!effectiveVisible(row.key, r)) n++
            }
            return n
        }

        // —— 工具 id↔名 映射：内置表在前，运行时学到的工具随后覆盖或追加 ——
        private const val BUILTIN = ("car=驾车,taxi=打车,bus=公交地铁,etabus=实时公交,cycle=骑行,walk=步行,motor=摩托车,"
            + "running=运动,commuting_set=通勤设置,offline=离线地图,buscode=乘车码,huochepiao=火车票,"
            + "qichepiao=汽车票,jipiao=飞机票,danche=共享单车,zuche=租车,subway=地铁图,"
            + "locationShare=位置分享,new_energy=新能源,"
            + "shunfengche=顺风车,truck=货车,cruise=驾车巡航,"
            + "qishoudaohang=骑手导航,jingwaitaxi=境外用车,"
            + "edog=电子狗,tingchejilu=停车记录,"
            + "jiayou=优惠加油,chongdianzhuang=充电桩,"
            + "daijia=叫代驾,yangche=汽车保养,"
            + "chexian=车险,"
            + "xianxingchaxun=限行查询,"
            + "newETC=办理ETC,ETCP=ETCP,"
            + "nuochema=挪车码,"
            + "xindiantu=新电途,fabipei=你用我赔,woyaomaiche=我要卖车,cheliangguzhi=车辆估值,"
            + "cityevents=去哪儿玩,freshevents=新鲜事,"
            + "xiaochengxu_fuwu=小程序,paotuiqusong=跑腿取送,"
            + "maiyao=买药,guahao=挂号,"
            + "movie=电影票,banjia=拉货搬家,"
            + "newweather=天气,"
            + "XIEcheng=校园特权卡,"
            + "meishi=美食,jiudian=酒店,"
            + "jingdian=景点,repair=小修小补,liren=丽人,yinhang_shouye=银行服务,naicha_diandian=奶茶点单,"
            + "crowding=人流量预测,reserve=景区预约,ebtyj=鹅家守护,"
            + "itinerary=指南,footprint=足迹,favorites=收藏,theme=特色主题,gift=活动专区,voice=导航语音,"
            + "signin=积分兑礼,didianyanzheng=地点验证,"
            + "business=商户中心,xqchebiao=心情车标,syfukemix=DIY语音包,zizhichebiao=自制车标,chatmap=地图生成器,"
            + "aidingdang=问一问,paizhaozhuanqian=拍照赚钱,smart_parse=提取攻略,more=更多")

        /**
         * Last tool ids and titles given to learnTools, kept as passed and not copied.
         */
        @Volatile private var LEARNED_IDS: Array<String>? = null
        @Volatile private var LEARNED_TITLES: Array<String>? = null
        /**
         * Parallel caches built together by ensureTools, where index i of the titles belongs to
         * index i of the ids. A null TOOL_IDS means they must be rebuilt.
         */
        @Volatile private var TOOL_IDS: Array<String>? = null
        @Volatile private var TOOL_TITLES: Array<String>? = null
        /**
         * Cached categories, read and written only inside synchronized methods, and cleared when
         * new tools are learned.
         */
        private var CATS: Array<Cat>? = null

        // 记下学到的工具并丢弃缓存，使工具表与分类表重建。
        @JvmStatic
        @Synchronized fun learnTools(ids: Array<String>?, titles: Array<String>?) {
            // Null or empty input keeps the previous learned tools and caches unchanged.
            if (ids == null || ids.isEmpty()) return
            LEARNED_IDS = ids
            // If the title count does not match the id count, the ids themselves serve as titles,
            // so a row is never titled by the wrong tool.
            LEARNED_TITLES = if (titles != null && titles.size == ids.size) titles else ids
            TOOL_IDS = null; CATS = null
            // Rebuilds the tool list at once, while the categories are rebuilt lazily on the next
            // cats() call.
            ensureTools()
        }

        /**
         * Both accessors return the cached array itself, so every caller shares one instance.
         */
        @JvmStatic
        @Synchronized fun toolIds(): Array<String> { ensureTools(); return TOOL_IDS!! }
        @JvmStatic
        @Synchronized fun toolTitles(): Array<String> { ensureTools(); return TOOL_TITLES!! }

        @Synchronized
        private fun ensureTools() {
            // Keys and values are filled together below, so checking TOOL_IDS alone is enough to
            // know that both caches are ready.
            if (TOOL_IDS != null) return
            val m: MutableMap<String, String> = java.util.LinkedHashMap()
            // Entries are cut at the first '='; an entry without '=', or with '=' at index 0, is
            // skipped.
            for (e in BUILTIN.split(",")) {
                val i = e.indexOf('=')
                if (i > 0) m[e.substring(0, i)] = e.substring(i + 1)
            }
            // 学到的工具用学到的标签，缺标签时退回 id。
            val ids = LEARNED_IDS; val labels = LEARNED_TITLES
            // Assigning into the LinkedHashMap keeps a built-in tool in its original position and
            // only replaces its title. New ids are appended in learned order, and for a repeated
            // learned id the later title wins.
            if (ids != null) for (i in ids.indices) {
                val label = if (labels != null && i < labels.size) labels[i] else ids[i]
                m[ids[i]] = label
            }
            // keys and values of the same LinkedHashMap iterate in the same order, which keeps the
            // two arrays aligned.
            TOOL_IDS = m.keys.toTypedArray(); TOOL_TITLES = m.values.toTypedArray()
        }

        // 各分类及其开关行，首次调用时生成并缓存。
        @JvmStatic
        @Synchronized fun cats(): Array<Cat> {
            // Returns the cached array when present, so repeated calls give the same instance
            // until learnTools clears it.
            val cached = CATS; if (cached != null) return cached
            // 底栏入口：总开关 + 每个 "tab_"+id
            val bar = ArrayList<Row>(TABS.size + 1).apply {
                add(Row(K_BAR, "显示底部入口栏", "总开关即时生效；逐项更改后重新打开腾讯地图，剩余入口自动均分。", true))
                for (i in TABS.indices) {
                    val tab = TABS[i]
                    // Only the home tab gets a note; the other tabs show none.
                    val note = if ("homePage" == tab[0]) "首页是地图的返回锚点：隐藏后仍可用返回键回到地图，但底栏不再有主页入口。" else null
                    add(Row(K_TAB + tab[0], "显示「" + tab[1] + "」", note, false))
                }
            }
            // 首页工具：按已知的工具表生成。
            val toolIds = toolIds()
            val toolLabels = toolTitles()
            val tools = ArrayList<Row>(toolIds.size + 1 + if (toolIds.isEmpty()) 1 else 0).apply {
                // 总开关：关闭后整个工具宫格不出现。
                add(Row(K_TOOLS, "首页工具宫格", "打开 = 显示工具宫格，关闭 = 隐藏整个工具区。", true))
                if (toolIds.isEmpty()) {
                    add(Row(null, "尚未学到工具目录", "打开腾讯地图首页（工具宫格出现一次）后回到本页即可看到逐项开关。", false))
                } else {
                    for (i in toolIds.indices) {
                        // An empty title falls back to the id. The "tool ID" note is added only
                        // when the displayed label differs from the id, to avoid showing the same
                        // text twice.
                        val label = if (toolLabels[i].isEmpty()) toolIds[i] else toolLabels[i]
                        add(Row(K_TOOL + toolIds[i], label, if (label == toolIds[i]) null else "工具 ID：" + toolIds[i], false))
                    }
                }
            }
            // This array order sets the display order of the categories, not their ids.
            val rows = arrayOf(
                Cat(CAT_HOME, "首页", "所有开关统一：打开 = 显示保留，关闭 = 去除隐藏。", arrayOf(
                    Row(K_SEEK_CHIPS, "搜索框上方快捷入口", "问一问、厕所、超市、美食等横向入口。", false),
                    Row(K_HOME_FAV, "设置家 / 设置公司", null, false),
                    Row(K_HOME_FEED, "下方推荐信息流卡片", "关闭后首页下方运营推荐卡片不再出现。", false),
                    Row(K_HOME_BANNER, "首页悬浮活动横幅", "例如「新人专属」礼物图与动画推广。", false)
                )),
                Cat(CAT_TOOLS, "首页工具", "打开 = 显示对应工具，关闭 = 去除隐藏。", tools.toTypedArray()),
                Cat(CAT_CONTENT, "地点详情", "打开 = 显示保留，关闭 = 去除隐藏（不留白）。", arrayOf(
                    Row(K_LOOK_AND_LOOK, "大家都在看推荐", "关闭后地点详情页不再出现「看过该地的人还看过」。", false)
                )),
                Cat(CAT_MAP, "地图图层", "打开 = 显示保留，关闭 = 去除隐藏（保留路名与地名）；部分标注修改需重开腾讯生效。", mutableListOf<Row>().also { mapRows ->
                    mapRows += Row(K_MAP_ICONS, "主页地图图标控件", "图层、路况、缩放、定位等原生控件。", false)
                    // Marked as a master switch, so hiddenCount skips it even though it is not a
                    // parent in effectiveVisible.
                    mapRows += Row(K_MAP_ANNOTATIONS, "主页底图标注（POI 与路名总开关）", "关闭会隐藏普通店名、地名与路名；仅主页生效。", true)
                    // One row per entry of TmapPoiStyles.KEYS, titled from TITLES at the same
                    // index.
                    for (i in TmapPoiStyles.KEYS.indices) mapRows += Row(TmapPoiStyles.KEYS[i], "显示" + TmapPoiStyles.TITLES[i] + " POI", "主页业务标注；保留搜索结果与导航。", false)
                    mapRows += Row(K_POI_RICH, "POI 富信息气泡", "实验项：兴趣点附加信息。", false)
                    mapRows += Row(K_POI_APP_RICH, "应用 POI 富信息", "实验项：应用层兴趣点气泡。", false)
                    mapRows += Row(K_POI_BUILDING, "建筑 POI 富信息", "控制建筑附加信息。", false)
                    mapRows += Row(K_POI_3D, "3D POI", "控制原生立体兴趣点效果。", false)
                    mapRows += Row(K_POI_LANDMARK, "3D 地标", "控制原生地标模型。", false)
                }.toTypedArray()),
                Cat(CAT_MINE, "我的页", "打开 = 显示保留，关闭 = 去除隐藏（不留空卡片）。", arrayOf(
                    Row(K_MY_POINTS, "积分中心", null, false),
                    Row(K_MY_FAVORITES, "收藏所在快捷入口整排", "关闭后整排与占位一起消失。", false),
                    Row(K_MY_PERSONALIZATION, "个性化设置", null, false),
                    Row(K_MY_MINIPROGRAM, "我的小程序", null, false),
                    Row(K_MY_VEHICLE, "我的车辆", null, false),
                    Row(K_MY_ACTIVITY_ZONE, "活动专区", null, false)
                )),
                Cat(CAT_BAR, "底栏", "打开 = 显示该标签，关闭 = 去除隐藏；剩余入口均分。", bar.toTypedArray()),
                Cat(CAT_DIAG, "特殊功能", "腾讯地图 11.8.1 适配；扩展控制、应用瘦身与调试诊断。", arrayOf(
                    Row(K_TOOLS_ALLOWLIST, "工具栏白名单模式（仅显示已开启项）", "打开后仅保留明确开启的工具。", false),
                    Row(K_TOOL_PRESET, "工具栏常用预设（前 5 个）", "打开后仅留前 5 个常用工具，其余收入「更多」。", false),
                    Row("slim_auto", "启动时自动瘦身清理", "每 24 小时自动清理开屏缓存、崩溃日志与临时安装包（保留账号与离线地图）。", false),
                    Row("debug_log", "调试日志", "把挂钩命中与工具目录输出到 logcat。", false)
                ))
            )
            // Cached until learnTools resets it.
            CATS = rows
            return rows
        }

        // 按 id 取分类，找不到时返回第一个分类。
        @JvmStatic
        fun cat(id: Int): Cat {
            // Linear search over the cached categories. An unknown id returns the first entry,
            // which is the home category; for example, cat(99) gives CAT_HOME.
            val all = cats()
            for (c in all) {
                if (c.id == id) return c
            }
            return all[0]
        }
    }
}
