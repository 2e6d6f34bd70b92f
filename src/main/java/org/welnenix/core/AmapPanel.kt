/*
 * Describes a settings panel as data and stores its values. groups() returns nested arrays of
 * Group, Item, Metric and one Action keyed by preference names. read(), readStrict() and readInt()
 * read those keys through Config. write(), writeInt() and writeToolOrder() try a chain of stores
 * in turn: the Xposed service's remote preferences, local Config, and for booleans the local store
 * file through the module's Context. Each outcome goes through markWrite into volatile fields, which the state
 * getters and writePath report. After a successful write, apply() or invalidate() must run so
 * Config drops its cached value and readers see the new one.
 */
package org.welnenix.core

import android.content.Context
import android.util.Log
import android.view.View
import io.github.libxposed.service.XposedService
import org.welnenix.core.PanelTypes.Action
import org.welnenix.core.PanelTypes.Group
import org.welnenix.core.PanelTypes.Item
import org.welnenix.core.PanelTypes.Metric
import org.welnenix.geoassist.AmapNaviScale
import org.welnenix.geoassist.AmapPoiSettings
import org.welnenix.geoassist.AmapToolCatalog
import org.welnenix.geoassist.AmapToolOrderEditor
import org.welnenix.geoassist.App
import org.welnenix.geoassist.CfgStore
import org.welnenix.geoassist.Config
import org.welnenix.geoassist.H

class AmapPanel private constructor() {
    companion object {
        /**
         * Backend codes compared against Config.backend() in effectiveBackend and writePath.
         * BACKEND_NONE is also the value configBackend returns when Config.backend() throws.
         */
        @JvmField
        val BACKEND_LOCAL = 1

        @JvmField
        val BACKEND_NONE = 0

        @JvmField
        val BACKEND_REMOTE = 2

        /**
         * Throwaway key that probeWritable writes a timestamp to and then removes. It must not
         * collide with a real setting key, because a successful probe deletes it.
         */
        private const val K_PROBE = "_probe"

        private const val POWER_CHIP = "\u51c0\u5316"

        private const val POWER_NOTE =
            "\u51c0\u5316 / \u540e\u53f0\uff08\u539f\u300c\u7701\u7535\u300d\u9875\uff09\u3002\u8fd9\u4e00\u9875\u7684\u5f00\u5173\uff1a\u5f00 = \u8be5\u884c\u4e3a\u5df2\u88ab\u62e6\u622a\uff1b\u5173 = \u6062\u590d\u9ad8\u5fb7\u539f\u751f\u884c\u4e3a\u3002\u9ed8\u8ba4\u4ec5\u62e6\u622a\u8425\u9500\u63a8\u9001\u4e0e\u57cb\u70b9\uff0c\u4fdd\u7559 ACCS \u957f\u8fde\u63a5\u4ee5\u7ef4\u6301\u624b\u8f66\u4e92\u8054\u3001\u591a\u8bbe\u5907\u4e92\u8054\u4e0e\u8bed\u97f3\u901a\u9053\uff1b\u5982\u9700\u6781\u81f4\u7701\u7535\u53ef\u624b\u52a8\u5f00\u542f\u6fc0\u8fdb\u63a8\u9001\u957f\u8fde\u63a5\u62e6\u622a\u3002\u26a0 \u672c\u9875\u5f00\u5173\u6539\u52a8\u540e\u9700\u5f3a\u505c\u5e76\u91cd\u5f00\u9ad8\u5fb7\u624d\u751f\u6548\uff08\u5173\u95ed\u65f6\u4f1a\u5f7b\u5e95\u4e0d\u52a0\u8f7d\u5bf9\u5e94\u5b9e\u73b0\uff0c\u96f6\u6027\u80fd\u5f00\u9500\uff09\u3002"

        /**
         * Failure reason codes that markWrite stores in lastWriteReason and the write logs print
         * as reason=. A false Config.put is split into R_NO_BACKEND or R_COMMIT_FALSE by whether
         * configBackend() reports BACKEND_NONE. R_PREFS_NULL marks a NullPointerException in that
         * stage.
         */
        @JvmField
        val R_COMMIT_FALSE: String = "commit_false"

        @JvmField
        val R_IO: String = "io"

        @JvmField
        val R_NO_BACKEND: String = "no_backend"

        @JvmField
        val R_PREFS_NULL: String = "prefs_null"

        @JvmField
        val R_SVC_NULL: String = "svc_null"

        /**
         * Log tag for every probe and write outcome. Each message is one line of space-separated
         * key=value fields that starts with event=.
         */
        private const val TAG_WRITE = "NKCfg"

        private const val TOOL_NOTE =
            "\u53ef\u62d6\u52a8\u6216\u4e0a\u4e0b\u79fb\u52a8\u8c03\u6574\u987a\u5e8f\uff0c\u6bcf\u884c\u6700\u591a 5 \u683c\u3001\u6700\u591a 2 \u884c\uff1b\u66f4\u591a\u5de5\u5177\u56fa\u5b9a\u5728\u672b\u5c3e\uff0c\u8d85\u51fa\u7684\u5de5\u5177\u4ecd\u53ef\u5728\u5176\u4e2d\u627e\u5230\u3002"

        /**
         * Write-state codes. W_UNTRIED is the starting value of lastWrite, markWrite only ever
         * stores W_OK or W_REFUSED, and writePath maps backends onto the same three codes.
         * writable() relies on W_UNTRIED being the smallest of them.
         */
        @JvmField
        val W_OK: Int = 1

        @JvmField
        val W_REFUSED: Int = 2

        @JvmField
        val W_UNTRIED: Int = 0

        /**
         * Outcome of the latest markWrite call, returned by lastWriteState(). It is volatile so a
         * reader on another thread sees the newest value.
         */
        @Volatile
        private var lastWrite: Int = W_UNTRIED

        /**
         * Null after any successful write. After a failure it holds whichever R_ code was passed
         * to markWrite.
         */
        @Volatile
        private var lastWriteReason: String? = null

        /**
         * Keys that powerAllOn sets to true in a single commit. This is only a subset of the keys
         * in powerSections: push_hard_off, push_kill_off, subproc_off and light_runtime are not
         * touched by the bulk action, so adding an item there does not add it here.
         */
        private val POWER_ALL_KEYS: Array<out String> =
            arrayOf(
                "push_off",
                "subproc_job_off",
                "subproc_widget_off",
                "subproc_lotuspool_off",
                "track_off",
                "alimama_splash_off",
                "alimama_log_off"
            )

        /**
         * Three-state cache for probeWritable: -1 means not yet probed, 0 means the probe failed,
         * 1 means writable. Nothing in this class sets it back to -1, so the probe runs at most
         * once. markWrite raises it to 1 after any successful write, which replaces an earlier
         * failed probe.
         */
        @Volatile
        private var probeState: Int = -1

        /**
         * Builds an arithmetic sequence from `from` by `step`, never passing `to`. steps(100, 200,
         * 10) gives 100/10+1 = 11 values, 100 through 200. steps(2, 30, 1) gives the 29 values 2
         * to 30. When the span is not a multiple of the step, integer division drops the tail, so
         * steps(0, 25, 10) gives 0, 10, 20. A zero step throws ArithmeticException, and a negative
         * count makes IntArray throw.
         */
        private fun steps(from: Int, to: Int, step: Int): IntArray {
            val count = (to - from) / step + 1
            val out = IntArray(count)
            for (i in 0 until count) out[i] = from + i * step
            return out
        }

        /**
         * Builds the whole panel description anew on every call. Each Group takes a title, then
         * either a section array or a flat Item array, then a note. A section is a two-element
         * array: its title, then its Item array. The last group also carries Metric rows, the bulk
         * Action and a trailing flag. toolSections sorts by current visibility and othersItems
         * checks embedding, so the result reflects state at call time and must be rebuilt to show
         * changes.
         */
        @JvmStatic
        fun groups(): Array<Group> = arrayOf(
            Group(
                "\u9996\u9875",
                arrayOf(
                    arrayOf<Any>(
                        "\u542f\u52a8\u4e0e\u641c\u7d22",
                        arrayOf(
                            Item(
                                "alimama_splash_off", "\u5f00\u5c4f\u5e7f\u544a",
                                "\u9ed8\u8ba4\u53bb\u9664\uff1a\u5173\u95ed\u540e\u62e6\u622a\u963f\u91cc\u5988\u5988\u5f00\u5c4f\u5e7f\u544a\u8bf7\u6c42\u4e0e\u7f13\u5b58\uff0c\u4fdd\u7559\u65e0\u5e7f\u544a\u7ed3\u675f\u6d41\u7a0b\uff08\u4e0d\u8df3\u8fc7\u54c1\u724c\u542f\u52a8\u9875\uff09\u3002\u6539\u52a8\u540e\u91cd\u5f00\u9ad8\u5fb7\u751f\u6548\u3002",
                                false, true
                            ),
                            Item(
                                "splash_skip",
                                "\u54c1\u724c\u542f\u52a8\u9875",
                                "\u9ed8\u8ba4\u663e\u793a\uff1a\u9ad8\u5fb7\u54c1\u724c\u5f00\u5c4f\u754c\u9762\u5e76\u975e\u5e7f\u544a\uff0c\u4e0d\u63a8\u8350\u53bb\u9664\uff08\u5f3a\u884c\u8df3\u8fc7\u4e0d\u63d0\u901f\uff09\u3002\u6539\u52a8\u540e\u91cd\u5f00\u9ad8\u5fb7\u751f\u6548\u3002",
                                true, true
                            ),
                            Item(
                                "hotword_off", "\u641c\u7d22\u6846\u70ed\u8bcd\u8f6e\u64ad",
                                "\u9ed8\u8ba4\u53bb\u9664\uff1a\u5173\u95ed\u540e\u641c\u7d22\u6846\u56fa\u5b9a\u4e3a\u9ed8\u8ba4\u63d0\u793a\u6587\u5b57\uff0c\u4e0d\u518d\u6eda\u52a8\u8fd0\u8425\u63a8\u5e7f\u8bcd\u3002",
                                false, true
                            ),
                            Item(
                                "search_grid", "\u641c\u7d22\u9875\u5feb\u6377\u91d1\u521a\u4f4d\uff08\u5b9e\u9a8c\uff09",
                                "\u641c\u7d22\u6846\u4e0b\u65b9\u5f69\u8272\u5165\u53e3\uff08\u7f8e\u98df / \u9152\u5e97 / \u95e8\u7968 / \u52a0\u6cb9 / \u8d85\u5212\u7b97 / \u626b\u8857\u699c\uff09\u3002\u5173\u95ed\u540e\u53bb\u9664\u8be5\u6392\uff08\u9996\u6b21\u8fdb\u5165\u4f1a\u6709\u7ea6 0.3 \u79d2\u95ea\u9690\uff09\u3002"
                            )
                        )
                    ),
                    arrayOf<Any>(
                        "\u5de5\u5177\u680f\u4e0e\u901a\u52e4",
                        arrayOf(
                            Item(
                                "ui_tools_visible", "\u9996\u9875\u5de5\u5177\u5bab\u683c",
                                "\u5173\u95ed\u540e\u9996\u9875\u4e0d\u518d\u663e\u793a\u9a7e\u8f66 / \u516c\u4ea4\u7b49\u5de5\u5177\u5165\u53e3\u3002"
                            ),
                            Item(
                                moreToolsKey(), "\u66f4\u591a\u5de5\u5177\u5165\u53e3",
                                "\u9996\u9875\u5de5\u5177\u680f\u4e2d\u7684\u300c\u66f4\u591a\u5de5\u5177\u300d\u683c\uff1b\u5173\u95ed\u540e\u53bb\u9664\u3002"
                            ),
                            Item(
                                "home_chips", "\u8bbe\u7f6e\u5bb6 / \u8bbe\u7f6e\u5355\u4f4d / \u5e38\u53bb\u5730\u70b9",
                                "\u9996\u9875\u5de5\u5177\u680f\u4e0b\u65b9\u7684\u5feb\u6377\u901a\u52e4\u5165\u53e3\uff1b\u6539\u52a8\u7acb\u5373\u751f\u6548\u3002"
                            )
                        )
                    ),
                    arrayOf<Any>(
                        "\u9996\u9875\u5361\u7247",
                        arrayOf(
                            Item("feed_weather", "\u5929\u6c14\u5361\u7247"),
                            Item("taxi_card", "\u53bb\u54ea\u91cc\u6253\u8f66\u5361\u7247"),
                            Item(
                                "feed_other", "\u63a8\u8350\u4e0e\u6d3b\u52a8\u5361\u7247",
                                "\u626b\u8857\u699c\u3001\u5185\u5bb9\u653b\u7565\u4e0e\u51fa\u884c\u8282\u7b49\u9996\u9875\u63a8\u8350\u6d41\uff1b\u5173\u95ed\u540e\u53bb\u9664\u3002"
                            )
                        )
                    )
                ),
                "\u6240\u6709\u754c\u9762\u5143\u7d20\u5f00\u5173\u903b\u8f91\u7edf\u4e00\uff1a\u6253\u5f00 = \u663e\u793a\u4fdd\u7559\uff0c\u5173\u95ed = \u53bb\u9664\u9690\u85cf\u3002"
            ),
            Group(
                "\u9996\u9875\u5de5\u5177",
                toolSections(),
                TOOL_NOTE
            ),
            Group(
                "\u5730\u56fe\u56fe\u5c42",
                arrayOf(
                    Item(
                        "map_poi", "\u5730\u56fe\u5174\u8da3\u70b9\u56fe\u6807\u4e0e\u540d\u79f0\uff08\u603b\u5f00\u5173\uff09",
                        "\u6253\u5f00\u540e\u53ef\u5728\u4e0b\u65b9\u6309\u5206\u7c7b\u9009\u62e9\uff1b\u5173\u95ed\u540e\u53bb\u9664\u5730\u56fe\u4e0a\u6240\u6709\u5174\u8da3\u70b9\u56fe\u6807\u4e0e\u540d\u79f0\uff08\u9053\u8def\u4e0e\u5730\u540d\u4fdd\u7559\uff09\u3002\u4fee\u6539\u6807\u6ce8\u540e\u9700\u91cd\u5f00\u9ad8\u5fb7\u3002"
                    ),
                    *ArrayList<Item>(AmapPoiSettings.KEYS.size).apply {
                        // Adds one item per AmapPoiSettings.KEYS entry, titled with the TITLES
                        // entry at the same index. TITLES must be at least as long as KEYS, or
                        // building the panel throws IndexOutOfBoundsException. The list is spread
                        // into the surrounding arrayOf, so these items sit between the map_poi
                        // item and the building item.
                        for ((i, key) in AmapPoiSettings.KEYS.withIndex()) {
                            add(
                                Item(
                                    key, "\u663e\u793a${AmapPoiSettings.TITLES[i]} POI",
                                    "\u9700\u5148\u5f00\u542f\u5174\u8da3\u70b9\u603b\u5f00\u5173\uff1b\u4fee\u6539\u540e\u91cd\u5f00\u9ad8\u5fb7\u751f\u6548\u3002"
                                )
                            )
                        }
                    }.toTypedArray(),
                    Item(
                        "amap_building_on", "3D \u5efa\u7b51\u7269\u6a21\u578b\uff08\u5b9e\u9a8c\uff09",
                        "\u6253\u5f00 = \u4fdd\u7559\u539f\u751f 3D \u4e0e\u6241\u5e73\u697c\u5757\uff1b\u5173\u95ed = \u53bb\u9664\u5efa\u7b51\u7269\u6a21\u578b\uff08\u4ec5\u7559\u8def\u7f51\u4e0e\u7eff\u5730\u5730\u540d\uff09\u3002\u26a0 \u6539\u52a8\u9700\u5f3a\u505c\u5e76\u91cd\u5f00\u9ad8\u5fb7\u751f\u6548\u3002",
                        false, true
                    ),
                    Item(
                        "map_promo", "\u5730\u56fe\u53f3\u4fa7\u8fd0\u8425\u6302\u4ef6",
                        "\u5730\u56fe\u53f3\u4fa7\u626b\u8857\u699c\u3001\u6d3b\u52a8\u7b49\u60ac\u6d6e\u5165\u53e3\uff1b\u5173\u95ed\u540e\u53bb\u9664\u3002"
                    ),
                    Item(
                        "place_recommend", "\u5730\u70b9\u8be6\u60c5\u300c\u53d1\u73b0\u597d\u53bb\u5904\u300d",
                        "\u957f\u6309\u9009\u70b9\u8be6\u60c5\u91cc\u7684\u7167\u7247\u63a8\u8350\u6d41\uff1b\u5173\u95ed\u540e\u53bb\u9664\u3002"
                    )
                ),
                "\u6240\u6709\u5f00\u5173\u7edf\u4e00\uff1a\u6253\u5f00 = \u663e\u793a\u4fdd\u7559\uff0c\u5173\u95ed = \u53bb\u9664\u9690\u85cf\u3002"
            ),
            Group(
                "\u6253\u8f66\u9875",
                arrayOf(
                    Item(
                        "taxi_home_activity", "\u6d3b\u52a8\u4e13\u533a",
                        "\u6253\u5f00 = \u663e\u793a\uff0c\u5173\u95ed = \u53bb\u9664\uff1b\u91cd\u542f\u9ad8\u5fb7\u751f\u6548\u3002"
                    ),
                    Item("taxi_home_coupon", "\u51fa\u884c\u4f18\u60e0\u5957\u9910"),
                    Item("taxi_home_ad", "\u8f6e\u64ad\u5e7f\u544a"),
                    Item("taxi_home_operation", "\u6a2a\u6ed1\u63a8\u5e7f"),
                    Item("taxi_home_task", "\u4efb\u52a1 / \u65b0\u4eba\u63a8\u5e7f"),
                    Item("taxi_home_vip", "\u4f18\u4eab\u4f1a\u5458\u5361\u7247"),
                    Item(
                        "taxi_home_mileage", "\u4f1a\u5458\u91cc\u7a0b\u6d3b\u52a8",
                        "\u53ea\u5f71\u54cd\u6253\u8f66\u9996\u9875\u63a8\u5e7f\u533a\uff0c\u4e0d\u5f71\u54cd\u5b9a\u4f4d\u3001\u53eb\u8f66\u4e0e\u8ba2\u5355\u3002"
                    )
                ),
                "\u6240\u6709\u5f00\u5173\u7edf\u4e00\uff1a\u6253\u5f00 = \u663e\u793a\u4fdd\u7559\uff0c\u5173\u95ed = \u53bb\u9664\u9690\u85cf\uff08\u91cd\u542f\u9ad8\u5fb7\u751f\u6548\uff09\u3002"
            ),
            Group(
                "\u6211\u7684\u9875",
                arrayOf(
                    Item(
                        "my_header_msg", "\u53f3\u4e0a\u89d2\u6d88\u606f\u4e0e\u52a0\u597d\u53cb\u56fe\u6807",
                        "\u4fdd\u7559\u8bbe\u7f6e\u9f7f\u8f6e\u56fe\u6807\uff1b\u5173\u95ed\u540e\u53bb\u9664\u6d88\u606f\u6c14\u6ce1\u4e0e\u6dfb\u52a0\u597d\u53cb\u56fe\u6807\u3002"
                    ),
                    Item(
                        "my_footprint", "\u8db3\u8ff9\u5361\u7247",
                        "\u91cc\u7a0b\u3001\u57ce\u5e02\u4e0e\u5730\u70b9\u8db3\u8ff9\u5927\u5361\uff1b\u5173\u95ed\u540e\u53bb\u9664\u3002"
                    ),
                    Item(
                        "my_voice_car", "\u8bed\u97f3\u5305\u4e0e\u8f66\u6807\u5361\u7247",
                        "\u300c\u6211\u7684\u5bfc\u822a\u300d\u91cc\u7684\u8bed\u97f3\u5305\u3001\u8f66\u6807\u53cc\u5217\u5361\u7247\uff1b\u5173\u95ed\u540e\u53bb\u9664\u3002"
                    ),
                    Item("my_order_row", "\u8ba2\u5355 / \u6536\u85cf / \u5f85\u8bc4\u4ef7"),
                    Item("my_service_row", "\u8f66\u8f86\u670d\u52a1 / \u9ad8\u5fb7\u8fd0\u52a8"),
                    Item("my_task", "\u8fbe\u4eba\u4efb\u52a1\u5361\u7247"),
                    Item("my_promo_row", "\u70ed\u95e8\u6d3b\u52a8\u5361"),
                    Item("my_guess", "\u731c\u4f60\u559c\u6b22"),
                    Item("my_friends", "\u597d\u53cb\u52a8\u6001")
                ),
                "\u6240\u6709\u5f00\u5173\u7edf\u4e00\uff1a\u6253\u5f00 = \u663e\u793a\u4fdd\u7559\uff0c\u5173\u95ed = \u53bb\u9664\u9690\u85cf\u3002"
            ),
            Group(
                "\u5e95\u680f",
                arrayOf(
                    Item("tab_\u63a2\u7d22", "\u6807\u7b7e\u300c\u63a2\u7d22\u300d"),
                    Item("tab_\u957f\u6309\u8bf4\u8bdd", "\u6807\u7b7e\u300c\u957f\u6309\u8bf4\u8bdd\u300d"),
                    Item("tab_\u6253\u8f66", "\u6807\u7b7e\u300c\u6253\u8f66\u300d"),
                    Item("tab_\u6211\u7684", "\u6807\u7b7e\u300c\u6211\u7684\u300d")
                ),
                "\u6253\u5f00 = \u663e\u793a\u8be5\u6807\u7b7e\uff0c\u5173\u95ed = \u53bb\u9664\u9690\u85cf\uff08\u5373\u65f6\u751f\u6548\uff1b\u4ec5\u5269\u9996\u9875\u65f6\u6574\u680f\u9690\u85cf\uff09\u3002"
            ),
            Group(
                "\u7279\u6b8a\u529f\u80fd",
                specialSections(),
                arrayOf(
                    Metric(
                        "amap_fps_target", "\u76ee\u6807\u5e27\u7387\u4e0a\u9650",
                        "\u5728\u4e0a\u65b9\u6253\u5f00\u300c\u9501\u5b9a\u5730\u56fe\u5e27\u7387\u4e0a\u9650\u300d\u540e\u751f\u6548\uff0860 / 90 / 120 \u5e27\u5373\u65f6\u5207\u6362\uff09\u3002",
                        " \u5e27", intArrayOf(60, 90, 120), null, 60
                    ),
                    Metric(
                        "navi_info_percent", "\u5bfc\u822a\u4fe1\u606f\u680f\u5927\u5c0f\uff08\u6a2a\u5c4f\uff09",
                        "\u8f66\u673a\u6a2a\u5c4f\u65f6\u7b49\u6bd4\u4f8b\u653e\u5927\u9876\u90e8\u8f6c\u5411\u5361\u3002100% \u4e3a\u539f\u751f\u5927\u5c0f\uff0c\u677e\u624b\u751f\u6548\u3002",
                        "%", steps(100, 200, 10), null, 100
                    ),
                    Metric(
                        "cruise_min_kmh", "\u81ea\u52a8\u5de1\u822a\u89e6\u53d1\u901f\u5ea6\u4e0b\u9650",
                        "\u4ec5\u4f5c\u7528\u4e8e\u300c\u6a21\u5757\u63a5\u7ba1\u81ea\u52a8\u5de1\u822a\u300d\u3002",
                        "km/h", steps(2, 30, 1), null, 12
                    ),
                    Metric(
                        "cruise_drive_sec", "\u81ea\u52a8\u5de1\u822a\u89e6\u53d1\u6301\u7eed\u65f6\u95f4",
                        "\u901f\u5ea6\u6301\u7eed\u8fbe\u6807\u591a\u5c11\u79d2\u540e\u81ea\u52a8\u8fdb\u5165\u5de1\u822a\u3002",
                        "\u79d2", steps(2, 30, 1), null, 8
                    )
                ),
                "\u6240\u6709\u6269\u5c55\u529f\u80fd\u3001\u540e\u53f0\u7701\u7535\u63a7\u5236\u3001\u5e94\u7528\u7626\u8eab\u4e0e\u8bca\u65ad\u7edf\u4e00\u6536\u62e2\u5728\u6b64\u9875\uff1b\u540e\u53f0\u63a7\u5236\u9879\u903b\u8f91\u7edf\u4e00\uff1a\u6253\u5f00 = \u5141\u8bb8\u8fd0\u884c\uff0c\u5173\u95ed = \u62e6\u622a\u53bb\u9664\u3002\u6539\u52a8\u540e\u53f0\u7c7b\u5f00\u5173\u540e\u9700\u5f3a\u505c\u5e76\u91cd\u5f00\u9ad8\u5fb7\u3002",
                object : Action {
                    override fun label(): String =
                        "\u4e00\u952e\u51c0\u5316\u7701\u7535\uff08\u5173\u95ed\u540e\u53f0\u5197\u4f59\u9879\uff09"

                    // Returns powerAllOn's count, either POWER_ALL_KEYS.size (7) or 0. A zero
                    // result means nothing was written.
                    override fun run(): Int = powerAllOn()
                },
                true
            )
        )

        /**
         * Sections for the last group, in fixed order. First comes one feature section written out
         * here, then every section from powerSections, then a section that starts with slim_auto
         * and continues with othersItems. Every section has the same title-plus-Item-array shape
         * that toolSections and powerSections return.
         */
        private fun specialSections(): Array<Array<Any>> {
            val out = ArrayList<Array<Any>>()
            out.add(
                arrayOf(
                    "\u529f\u80fd\u589e\u5f3a\u4e0e\u6e32\u67d3",
                    arrayOf(
                        Item(
                            "amap_fps_on", "\u9501\u5b9a\u5730\u56fe\u5e27\u7387\u4e0a\u9650",
                            "\u9ed8\u8ba4\u5173\u95ed\uff1b\u6253\u5f00\u540e\u6309\u4e0b\u65b9\u300c\u76ee\u6807\u5e27\u7387\u4e0a\u9650\u300d\u9501\u5e27\u6e32\u67d3\u3002"
                        ),
                        Item(
                            "ui_tools_allowlist", "\u5de5\u5177\u680f\u767d\u540d\u5355\u6a21\u5f0f\uff08\u4ec5\u663e\u793a\u5df2\u5f00\u542f\u9879\uff09",
                            "\u6253\u5f00\u540e\u672a\u8bbe\u7f6e\u548c\u65b0\u589e\u7684\u63a8\u5e7f\u5de5\u5177\u4e00\u5f8b\u4e0d\u8fdb\u5165\u9996\u9875\u5de5\u5177\u680f\u3002"
                        ),
                        Item(
                            "tool_color_icon", "\u5de5\u5177\u56fe\u6807\u7edf\u4e00\u5f69\u7ed8\uff08\u5b9e\u9a8c\uff09",
                            "\u6253\u5f00\u540e\u9996\u9875\u5de5\u5177\u680f\u5168\u90e8\u4f7f\u7528\u5f69\u8272\u5706\u5e95\u56fe\u6807\uff1b\u9ed8\u8ba4\u5173\u95ed\u4fdd\u6301\u539f\u751f\u8bbe\u8ba1\u3002"
                        ),
                        Item(
                            "voice_classic", "\u539f\u751f\u8bed\u97f3\u517c\u5bb9\u6a21\u5f0f",
                            "\u9002\u914d 17.02+\uff1b\u6253\u5f00\u540e\u5f3a\u5236\u8d70\u7ecf\u5178\u8bed\u97f3\u9875\uff0c\u6392\u67e5 AI \u8bed\u97f3\u5f02\u5e38\uff0c\u91cd\u542f\u751f\u6548\u3002"
                        ),
                        Item(
                            "labels_on", "\u542f\u7528\u7b2c\u4e09\u65b9\u6807\u6ce8\u8865\u5145\u8fc7\u6ee4",
                            "\u9ed8\u8ba4\u5173\u95ed\uff08\u6838\u5fc3\u6807\u6ce8\u8fc7\u6ee4\u5df2\u5728\u539f\u751f\u5c42\u751f\u6548\uff09\uff1b\u6253\u5f00\u4f1a\u589e\u52a0\u5e27\u95f4\u56de\u8c03\u53ef\u80fd\u5f71\u54cd\u5e27\u7387\u3002",
                            true
                        ),
                        Item(
                            "cruise_official", "\u9ad8\u5fb7\u539f\u751f\u81ea\u52a8\u8fdb\u5165\u5de1\u822a\uff08\u63a8\u8350\uff09",
                            "\u6062\u590d\u5b98\u65b9\u72b6\u6001\u673a\uff0820km/h \u6301\u7eed 10 \u79d2\u81ea\u52a8\u5de1\u822a\uff09\uff1b\u5173\u95ed\u5219\u4e0d\u5e03\u9632\u3002"
                        ),
                        Item(
                            "cruise_auto", "\u6a21\u5757\u63a5\u7ba1\u81ea\u52a8\u8fdb\u5165\u5de1\u822a\uff08\u515c\u5e95\uff09",
                            "\u6309\u4e0b\u65b9\u901f\u5ea6\u4e0e\u65f6\u95f4\u9608\u503c\u81ea\u52a8\u8fdb\u5165\u5de1\u822a\u3002"
                        ),
                        Item(
                            "cruise_force_off", "\u5141\u8bb8\u81ea\u52a8\u8fdb\u5165\u5de1\u822a\uff08\u603b\u63a7\uff09",
                            "\u6253\u5f00 = \u5141\u8bb8\u81ea\u52a8\u5de1\u822a\u6309\u4e0a\u65b9\u914d\u7f6e\u8fd0\u884c\uff1b\u5173\u95ed = \u5f7b\u5e95\u7981\u6b62\u81ea\u52a8\u8fdb\u5165\u5de1\u822a\u3002",
                            false, true
                        )
                    )
                )
            )
            // Each power section is appended on its own, not as one nested element, so they appear
            // as siblings of the feature section.
            for (sec in powerSections()) out.add(sec)
            out.add(
                arrayOf(
                    "\u5e94\u7528\u7626\u8eab\u4e0e\u5165\u53e3",
                    concat(
                        arrayOf(
                            Item(
                                "slim_auto", "\u542f\u52a8\u65f6\u81ea\u52a8\u7626\u8eab\u6e05\u7406",
                                "\u9ed8\u8ba4\u5173\u95ed\uff1a\u6253\u5f00\u540e\u6bcf 24 \u5c0f\u65f6\u542f\u52a8\u540e\u81ea\u52a8\u6e05\u7406\u5f00\u5c4f\u7f13\u5b58\u3001\u5d29\u6e83\u65e5\u5fd7\u4e0e\u4e34\u65f6\u5b89\u88c5\u5305\uff08\u4e0d\u78b0\u8d26\u53f7\u4e0e\u79bb\u7ebf\u5730\u56fe\uff09\u3002",
                                true
                            )
                        ),
                        othersItems()
                    )
                )
            )
            return out.toTypedArray()
        }

        /**
         * Returns a new array with a's items before b's. Neither input is changed.
         */
        private fun concat(a: Array<Item>, b: Array<Item>): Array<Item> =
            a + b

        /**
         * The float_enabled item is offered only when FloatingConfig.isEmbedded() is true at build
         * time. debug_log is always present and always last.
         */
        private fun othersItems(): Array<Item> {
            val out = ArrayList<Item>()
            if (FloatingConfig.isEmbedded()) {
                out.add(
                    Item(
                        "float_enabled", "\u60ac\u6d6e\u7a97\u5165\u53e3\uff08\u60ac\u6d6e\u7403\uff09",
                        "\u6253\u5f00\u663e\u793a\u53ef\u62d6\u52a8\u60ac\u6d6e\u7403\uff1b\u5173\u95ed\u540e\u5f7b\u5e95\u79fb\u9664\u60ac\u6d6e\u5c42\uff0c\u53ef\u968f\u65f6\u70b9\u51fb\u5730\u56fe\u53f3\u4e0a\u89d2\u300c+\u300d\u83dc\u5355\u4e2d\u7684\u300cMapadkiller\u300d\u91cd\u65b0\u6253\u5f00\u672c\u9762\u677f\u3002"
                    )
                )
            }
            out.add(Item("debug_log", "\u8c03\u8bd5\u65e5\u5fd7", "\u628a\u534f\u8bae\u9002\u914d\u9519\u8bef\u8f93\u51fa\u5230 logcat\uff0c\u6392\u969c\u7528\u3002"))
            return out.toTypedArray()
        }

        /**
         * Two sections of background, push and tracking toggles. specialSections also splices them
         * in, so these keys appear on the last group's page. Each call creates new Item objects.
         */
        @JvmStatic
        fun powerSections(): Array<Array<Any>> = arrayOf(
            arrayOf<Any>(
                "\u540e\u53f0\u8fd0\u884c\u4e0e\u63a8\u9001",
                arrayOf(
                    Item(
                        "push_off",
                        "Agoo \u8425\u9500\u63a8\u9001\u6d88\u606f",
                        "\u9ed8\u8ba4\u53bb\u9664\uff08\u5173\uff09\uff1a\u4ec5\u62e6\u622a\u8425\u9500\u63a8\u9001\u6295\u9012\uff0c\u4fdd\u7559\u624b\u8f66\u4e92\u8054\u4e0e\u591a\u8bbe\u5907\u4e92\u8054\u3002",
                        false,
                        true,
                    ),
                    Item(
                        "push_hard_off",
                        "\u63a8\u9001\u957f\u8fde\u63a5\uff08ACCS \u4e92\u8054\u901a\u9053\uff09",
                        "\u9ed8\u8ba4\u5f00\u542f\uff08\u4fdd\u7559\u624b\u8f66\u4e92\u8054/\u591a\u8bbe\u5907\u4e92\u8054/\u8bed\u97f3\u901a\u9053\uff09\uff1b\u5173\u95ed\u53ef\u5f7b\u5e95\u6390\u65ad ACCS\u3002",
                        false,
                        true,
                    ),
                    Item(
                        "push_kill_off",
                        "\u63a8\u9001\u670d\u52a1\u58f3\uff08ChannelService\uff09",
                        "\u9ed8\u8ba4\u5f00\u542f\uff1b\u5173\u95ed\u540e\u5f3a\u884c\u505c\u6b62\u901a\u9053\u670d\u52a1\uff0c\u4f1a\u5f71\u54cd\u4e92\u8054\u529f\u80fd\u3002",
                        false,
                        true,
                    ),
                    Item(
                        "subproc_job_off",
                        "\u5468\u671f\u540e\u53f0\u4efb\u52a1\uff08WorkManager / Job\uff09",
                        "\u9ed8\u8ba4\u53bb\u9664\uff08\u5173\uff09\uff1a\u6253\u5f00\u4f1a\u6062\u590d\u9ad8\u5fb7\u5468\u671f\u540e\u53f0\u5524\u9192\u3002",
                        false, true
                    ),
                    Item(
                        "subproc_off", "\u5b50\u8fdb\u7a0b\u540e\u53f0\u5e38\u9a7b\uff08\u603b\u63a7\uff09",
                        "\u9ed8\u8ba4\u53bb\u9664\uff08\u5173\uff09\uff1a\u6392\u67e5\u529f\u80fd\u5f02\u5e38\u65f6\u53ef\u6253\u5f00\u653e\u884c\u5168\u90e8\u5b50\u8fdb\u7a0b\u4efb\u52a1\u3002",
                        false, true
                    ),
                    Item(
                        "subproc_widget_off", "\u684c\u9762\u5c0f\u7ec4\u4ef6\u5468\u671f\u5237\u65b0",
                        "\u9ed8\u8ba4\u53bb\u9664\uff08\u5173\uff09\uff1a\u4ec5\u4fdd\u7559\u5bfc\u822a\u901a\u77e5\u4e0e\u7cfb\u7edf\u5361\u7247\u3002",
                        false, true
                    ),
                    Item(
                        "subproc_lotuspool_off", "\u4e91\u63a7\u540e\u53f0\u8c03\u5ea6\u6c60\uff08LotusPool\uff09",
                        "\u9ed8\u8ba4\u53bb\u9664\uff08\u5173\uff09\uff1a\u6253\u5f00\u4f1a\u6062\u590d\u4e91\u63a7\u5b9a\u65f6\u4efb\u52a1\u3002",
                        false, true
                    )
                )
            ),
            arrayOf<Any>(
                "\u57cb\u70b9\u4e0e\u8bca\u65ad",
                arrayOf(
                    Item(
                        "track_off", "\u963f\u91cc UT \u57cb\u70b9\u4e0a\u62a5",
                        "\u9ed8\u8ba4\u53bb\u9664\uff08\u5173\uff09\uff1a\u51fa\u73b0\u5f02\u5e38\u65e0\u6cd5\u5f52\u56e0\u65f6\u53ef\u6253\u5f00\u6062\u590d\u4e0a\u62a5\u6392\u67e5\u3002",
                        false,
                        true,
                    ),
                    Item(
                        "alimama_log_off",
                        "\u5e7f\u544a\u66dd\u5149\u65e5\u5fd7\u4e0a\u62a5",
                        "\u9ed8\u8ba4\u53bb\u9664\uff08\u5173\uff09\uff1a\u53ea\u5f71\u54cd\u66dd\u5149\u4e0a\u62a5\uff0c\u4e0d\u5f71\u54cd\u5e7f\u544a\u5c55\u793a\u62e6\u622a\u3002",
                        false,
                        true,
                    ),
                    Item(
                        "light_runtime",
                        "\u7cbe\u7b80\u540e\u53f0\u8bca\u65ad\u63a2\u9488\uff08\u63a8\u8350\u5f00\u542f\uff09",
                        "\u6253\u5f00 = \u8df3\u8fc7\u5168\u91cf\u7f51\u7edc\u4e0e\u5b58\u50a8\u53d6\u8bc1\u63a2\u9488\uff0c\u964d\u4f4e\u5f00\u9500\uff1b\u5173\u95ed = \u6062\u590d\u5b8c\u6574\u53d6\u8bc1\u3002",
                    ),
                )
            )
        )

        /**
         * Sets every POWER_ALL_KEYS entry to true in one commit, so either all seven are written
         * or none are. The remote service is tried first, but only when FloatingConfig reports the
         * module is not embedded. Local Config is tried only if nothing was written remotely. On
         * success it records W_OK and drops all cached config values.
         */
        @JvmStatic
        fun powerAllOn(): Int {
            var written = 0
            var rem: XposedService? = null
            // A throw from App.svc() is treated the same as a null service.
            try { rem = App.svc() } catch (_: Throwable) {}
            if (rem != null && !FloatingConfig.isEmbedded()) {
                try {
                    val pe = rem.getRemotePreferences("nk_amap_prefs").edit()
                    for (k in POWER_ALL_KEYS) pe.putBoolean(k, true)
                    if (pe.commit()) {
                        markWrite(true, null); invalidate()
                        written = POWER_ALL_KEYS.size
                    }
                } catch (_: Throwable) {}
            }
            // Reached when the remote branch was skipped and also when its commit returned false
            // or threw; written is still 0 in every one of those cases.
            if (written == 0) {
                try {
                    val lp = Config.edit()
                    if (lp != null) {
                        for (k in POWER_ALL_KEYS) lp.putBoolean(k, true)
                        if (lp.commit()) {
                            markWrite(true, null); invalidate()
                            written = POWER_ALL_KEYS.size
                        }
                    }
                } catch (_: Throwable) {}
            }
            // Records a single reason, R_COMMIT_FALSE, whatever the cause: a false commit, a null
            // Config editor or a thrown exception.
            if (written == 0) markWrite(false, R_COMMIT_FALSE)
            return written
        }

        /**
         * Builds one section per AmapToolCatalog.GROUPS category from the ENTRIES rows. Index 0 of
         * a row is the tool id, 1 its title and 2 its category. Rows whose id maps to no key are
         * dropped. Id "86" is skipped here; its key appears in the first group through
         * moreToolsKey(). Visibility is read from Config when this runs.
         */
        @JvmStatic
        fun toolSections(): Array<Array<Any>> {
            val out = ArrayList<Array<Any>>()
            for (cat in AmapToolCatalog.GROUPS) {
                val on = ArrayList<Item>()
                val off = ArrayList<Item>()
                for (entry in AmapToolCatalog.ENTRIES) {
                    if (cat != entry[2] || "86" == entry[0]) continue
                    val key = AmapToolCatalog.key(entry[0]) ?: continue
                    (if (Config.visible(key)) on else off).add(Item(key, entry[1], "\u5de5\u5177 ID ${entry[0]}"))
                }
                // A category whose rows all lacked keys or were id 86 produces no section at all.
                if (on.isEmpty() && off.isEmpty()) continue
                // Appending the hidden list after the visible one puts visible tools first, each
                // list in catalog order. For example, A hidden, B visible and C hidden yield B, A,
                // C.
                on.addAll(off)
                out.add(arrayOf(cat, on.toTypedArray()))
            }
            return out.toTypedArray()
        }

        /**
         * Catalog key for tool id "86", or the fixed fallback string when the catalog has none.
         * The item in the first group therefore always has a non-null key.
         */
        @JvmStatic
        fun moreToolsKey(): String = AmapToolCatalog.key("86") ?: "tool_\u66f4\u591a\u5de5\u5177"

        /**
         * Turns effectiveBackend() into a W_ code. BACKEND_LOCAL gives W_OK, BACKEND_REMOTE gives
         * W_REFUSED, and anything else gives W_UNTRIED, including BACKEND_NONE after a failed
         * probe. When the stored backend is BACKEND_NONE, this can trigger probeWritable.
         */
        @JvmStatic
        fun writePath(): Int = when (effectiveBackend()) {
            BACKEND_LOCAL -> W_OK
            BACKEND_REMOTE -> W_REFUSED
            else -> W_UNTRIED
        }

        /**
         * Wraps Config.backend() so that a throw reads as BACKEND_NONE. That value in turn makes
         * effectiveBackend fall back to probing.
         */
        private fun configBackend(): Int = try { Config.backend() } catch (_: Throwable) { BACKEND_NONE }

        // Tries a throwaway write via the remote service, then via local config; the result is cached in probeState.
        @JvmStatic
        fun probeWritable(): Boolean {
            // Once probeState is 0 or 1, the cached answer is returned without touching any store.
            // A failed probe keeps returning false until markWrite records a success.
            val cached = probeState
            if (cached >= 0) return cached == 1
            var ok = false
            var reason = "no_channel"
            var rem: XposedService? = null
            // A throw from App.svc() leaves rem null and is reported as svc_null below.
            try { rem = App.svc() } catch (_: Throwable) {}
            if (rem != null) {
                try {
                    val pe = rem.getRemotePreferences("nk_amap_prefs").edit()
                    // Writes a timestamp under K_PROBE. The commit's boolean alone decides whether
                    // the remote channel counts as writable.
                    pe.putLong(K_PROBE, System.currentTimeMillis())
                    if (pe.commit()) ok = true else reason = "svc_commit_false"
                } catch (t: Throwable) { reason = "svc_${t.javaClass.simpleName}" }
                // The cleanup removal runs only after a successful probe, and its own failure is
                // ignored. K_PROBE can therefore stay stored if that second commit fails.
                if (ok) {
                    try { rem.getRemotePreferences("nk_amap_prefs").edit().remove(K_PROBE).commit() } catch (_: Throwable) {}
                }
            } else reason = "svc_null"
            // Local Config is tried only when there was no service or the remote attempt failed.
            // Every local failure overwrites reason, so when both stages fail the log shows the
            // local cause.
            if (!ok) {
                try {
                    val lp = Config.edit()
                    if (lp != null) {
                        lp.putLong(K_PROBE, System.currentTimeMillis())
                        if (lp.commit()) ok = true else reason = "prefs_commit_false"
                        if (ok) {
                            try { Config.edit()?.remove(K_PROBE)?.commit() } catch (_: Throwable) {}
                        }
                    } else reason = "no_backend"
                } catch (t: Throwable) { reason = "prefs_${t.javaClass.simpleName}" }
            }
            // The result is cached before logging, so the log line is written once per probe.
            probeState = if (ok) 1 else 0
            val storeBackend = configBackend()
            // backend= prints configBackend(), or "unknown" when it is negative. reason= is added
            // only on failure, e.g. "event=cfg_probe fail backend=0 reason=prefs_commit_false"
            // when there is no service and the local commit returns false.
            Log.i(TAG_WRITE, "event=cfg_probe ${if (ok) "ok" else "fail"} backend=${if (storeBackend < 0) "unknown" else storeBackend}${if (ok) "" else " reason=$reason"}")
            return ok
        }

        @JvmStatic
        fun effectiveBackend(): Int {
            // The stored backend is returned unchanged unless it is BACKEND_NONE. In that case any
            // successful probe, remote or local, reports BACKEND_LOCAL.
            val stored = configBackend()
            if (stored == BACKEND_NONE) return if (probeWritable()) BACKEND_LOCAL else BACKEND_NONE
            return stored
        }

        /**
         * The one place that records write outcomes. Success stores W_OK, clears the reason and
         * marks probeState writable. Failure stores W_REFUSED with the given reason and leaves
         * probeState unchanged.
         */
        private fun markWrite(ok: Boolean, reason: String?) {
            lastWrite = if (ok) W_OK else W_REFUSED
            lastWriteReason = if (ok) null else reason
            if (ok) probeState = 1
        }

        @JvmStatic
        fun lastWriteState(): Int = lastWrite

        @JvmStatic
        fun lastWriteReason(): String? = lastWriteReason

        /**
         * Alias of probeWritable, so it shares the cached result and may run the probe on first
         * use.
         */
        @JvmStatic
        fun prefsWritable(): Boolean = probeWritable()

        /**
         * True for W_OK and W_REFUSED, meaning either BACKEND_LOCAL or BACKEND_REMOTE; false only
         * for W_UNTRIED.
         */
        @JvmStatic
        fun writable(): Boolean = writePath() > W_UNTRIED

        /**
         * Log helpers that return "ok" or "null". moduleState also returns "null" when reading
         * H.module throws.
         */
        private fun svcState(svc: XposedService?): String = if (svc != null) "ok" else "null"

        private fun moduleState(): String {
            return try { if (H.module != null) "ok" else "null" } catch (_: Throwable) { "null" }
        }

        /**
         * Reads through Config.visible without catching, unlike readStrict, so errors from Config
         * reach the caller.
         */
        @JvmStatic
        fun read(key: String): Boolean = Config.visible(key)

        @JvmStatic
        fun toolOrderEntry(context: Context): View =
            AmapToolOrderEditor.entry(context)

        /**
         * Returns the full stored key-value map. In embedded mode it reads CfgStore directly;
         * otherwise it uses the remote preferences' map. Config.snapshot() covers a null service,
         * null preferences, a null map and any throw.
         */
        @JvmStatic
        fun toolOrderValues(): Map<String, *> {
            try {
                if (CfgStore.embedded()) return CfgStore.readAll()
                val svc = App.svc()
                val p = svc?.getRemotePreferences("nk_amap_prefs")
                return p?.all ?: Config.snapshot()
            } catch (_: Throwable) {
                return Config.snapshot()
            }
        }

        /**
         * Encodes the id list with ToolOrderCodec and stores it under ui_tools_order. In embedded
         * mode it goes through Config.put. Otherwise it goes only through the remote preferences,
         * with no local fallback. An encoding failure, a missing service or preferences, or a
         * throw all return false. Only success calls apply, so readers drop the cached value.
         */
        @JvmStatic
        fun writeToolOrder(ids: List<String>): Boolean {
            val value = try { ToolOrderCodec.encode(ids) } catch (_: Throwable) { return false }
            val ok = if (CfgStore.embedded()) {
                Config.put(ToolOrderCodec.KEY, value)
            } else {
                try {
                    val svc = App.svc() ?: return false
                    val prefs = svc.getRemotePreferences("nk_amap_prefs") ?: return false
                    ToolOrderCodec.persist(prefs, ToolOrderCodec.KEY, value)
                } catch (_: Throwable) {
                    false
                }
            }
            if (ok) apply(ToolOrderCodec.KEY)
            return ok
        }

        /**
         * Checks whether the key is present in Config.prefs(), not its value. A null prefs object
         * or a throw reads as false.
         */
        @JvmStatic
        fun hasStored(key: String): Boolean {
            return try { Config.prefs()?.contains(key) == true } catch (_: Throwable) { false }
        }

        @JvmStatic
        fun mapPoiVisible(): Boolean = Config.visible("map_poi")

        @JvmStatic
        fun mapPoiHiddenMask(): Int = AmapPoiSettings.hiddenMask()

        // Write order: remote service prefs, then local config, then the local store file via App.ctx().
        @JvmStatic
        fun write(key: String, value: Boolean): Boolean {
            // Each stage returns at its first success, after markWrite(true) and apply(key). A
            // failed local stage records its reason before the module-prefs attempt. If that
            // attempt also fails, lastWriteReason keeps the local-stage reason, because the
            // module-prefs stage never calls markWrite on failure.
            var svc: XposedService? = null
            try { svc = App.svc() } catch (_: Throwable) {}
            // The remote stage runs only when a service exists and CfgStore is not embedded. The
            // else branch writes the same R_SVC_NULL log line for both cases.
            if (svc != null && !CfgStore.embedded()) {
                try {
                    val ok = svc.getRemotePreferences("nk_amap_prefs").edit().putBoolean(key, value).commit()
                    if (ok) {
                        markWrite(true, null)
                        Log.i(TAG_WRITE, "event=cfg_write_ok key=$key via=svc")
                        apply(key); return true
                    }
                    Log.w(TAG_WRITE, "event=cfg_write_fail key=$key svc=${svcState(svc)} module=${moduleState()} stage=svc reason=$R_COMMIT_FALSE")
                } catch (t: Throwable) {
                    Log.w(TAG_WRITE, "event=cfg_write_fail key=$key svc=${svcState(svc)} module=${moduleState()} stage=svc reason=$R_IO err=${t.javaClass.simpleName}")
                }
            } else {
                Log.w(TAG_WRITE, "event=cfg_write_fail key=$key svc=null module=${moduleState()} stage=svc reason=$R_SVC_NULL")
            }
            // In the local stage, a false Config.put counts as R_NO_BACKEND when configBackend()
            // is BACKEND_NONE and R_COMMIT_FALSE otherwise. A NullPointerException becomes
            // R_PREFS_NULL and any other throw becomes R_IO.
            try {
                if (Config.put(key, value)) {
                    markWrite(true, null)
                    Log.i(TAG_WRITE, "event=cfg_write_ok key=$key via=prefs")
                    apply(key); return true
                }
                val reason = if (configBackend() == BACKEND_NONE) R_NO_BACKEND else R_COMMIT_FALSE
                markWrite(false, reason)
                Log.w(TAG_WRITE, "event=cfg_write_fail key=$key svc=${svcState(svc)} module=${moduleState()} stage=prefs reason=$reason")
            } catch (t: Throwable) {
                val reason = if (t is NullPointerException) R_PREFS_NULL else R_IO
                markWrite(false, reason)
                Log.w(TAG_WRITE, "event=cfg_write_fail key=$key svc=${svcState(svc)} module=${moduleState()} stage=prefs reason=$reason err=${t.javaClass.simpleName}")
            }
            // Last stage: writes the local store CfgStore reads (nk_local_prefs) through App.ctx(),
            // the host's Application when embedded. A null context skips it without a log line,
            // and the method returns false.
            try {
                val ctx = App.ctx()
                if (ctx != null) {
                    val ok = ctx.getSharedPreferences(CfgStore.LOCAL_PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit()
                    if (ok) {
                        markWrite(true, null)
                        Log.i(TAG_WRITE, "event=cfg_write_ok key=$key via=module_prefs")
                        apply(key); return true
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG_WRITE, "event=cfg_write_fail key=$key stage=module_prefs err=${t.javaClass.simpleName}")
            }
            return false
        }

        /**
         * Config.selected, with any throw read as false.
         */
        @JvmStatic
        fun readStrict(key: String): Boolean = try { Config.selected(key) } catch (_: Throwable) { false }

        /**
         * Drops all of Config's cached values and swallows errors. powerAllOn and writeInt use
         * this, while single-key boolean writes use apply.
         */
        @JvmStatic
        fun invalidate() { try { Config.invalidate() } catch (_: Throwable) {} }

        /**
         * Any throw from Config returns fallback unchanged.
         */
        @JvmStatic
        fun readInt(key: String, fallback: Int): Int = try { Config.getInt(key, fallback) } catch (_: Throwable) { fallback }

        @JvmStatic
        fun writeInt(key: String, value: Int): Boolean {
            // Two stages like write, but with no module-prefs fallback. Success calls invalidate()
            // for the whole config rather than apply(key). navi_info_percent also refreshes
            // AmapNaviScale so the new size takes effect.
            var svc: XposedService? = null
            try { svc = App.svc() } catch (_: Throwable) {}
            if (svc != null && !CfgStore.embedded()) {
                try {
                    val ok = svc.getRemotePreferences("nk_amap_prefs").edit().putInt(key, value).commit()
                    // Read back with a fallback different from value to confirm the write is visible.
                    if (ok && Config.getInt(key, if (value == 0) 1 else 0) == value) {
                        // Reached only when the read-back matched. A value of 90 is checked with
                        // fallback 0 and a value of 0 with fallback 1. If Config does not yet see
                        // the key, getInt returns the fallback and the check fails. Control then
                        // falls to the local stage even though the remote commit returned true.
                        markWrite(true, null)
                        Log.i(TAG_WRITE, "event=cfg_write_ok key=$key via=svc")
                        invalidate()
                        if (key == "navi_info_percent") AmapNaviScale.refresh()
                        return true
                    }
                    Log.w(TAG_WRITE, "event=cfg_write_fail key=$key svc=${svcState(svc)} module=${moduleState()} stage=svc reason=$R_COMMIT_FALSE")
                } catch (t: Throwable) {
                    Log.w(TAG_WRITE, "event=cfg_write_fail key=$key svc=${svcState(svc)} module=${moduleState()} stage=svc reason=$R_IO err=${t.javaClass.simpleName}")
                }
            } else {
                Log.w(TAG_WRITE, "event=cfg_write_fail key=$key svc=null module=${moduleState()} stage=svc reason=$R_SVC_NULL")
            }
            // The local stage classifies failures the same way as in write: R_NO_BACKEND,
            // R_COMMIT_FALSE, R_PREFS_NULL or R_IO.
            try {
                if (Config.put(key, value)) {
                    markWrite(true, null)
                    Log.i(TAG_WRITE, "event=cfg_write_ok key=$key via=prefs")
                    invalidate()
                    if (key == "navi_info_percent") AmapNaviScale.refresh()
                    return true
                }
                val reason = if (configBackend() == BACKEND_NONE) R_NO_BACKEND else R_COMMIT_FALSE
                markWrite(false, reason)
                Log.w(TAG_WRITE, "event=cfg_write_fail key=$key svc=${svcState(svc)} module=${moduleState()} stage=prefs reason=$reason")
            } catch (t: Throwable) {
                val reason = if (t is NullPointerException) R_PREFS_NULL else R_IO
                markWrite(false, reason)
                Log.w(TAG_WRITE, "event=cfg_write_fail key=$key svc=${svcState(svc)} module=${moduleState()} stage=prefs reason=$reason err=${t.javaClass.simpleName}")
            }
            return false
        }

        /**
         * Refresh after a write to one key: drops Config's cached value for that key, then
         * refreshes NativeLabelAssets. Each step is guarded on its own, so a throw in the first
         * does not skip the second.
         */
        @JvmStatic
        fun apply(key: String) {
            try { Config.invalidate(key) } catch (_: Throwable) {}
            try { NativeLabelAssets.refresh() } catch (_: Throwable) {}
        }
    }
}
