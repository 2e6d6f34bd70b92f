/*
 * Plain holders that vendor panels fill and SettingsPage reads; they carry no behaviour beyond
 * their fields. A Group's sections are untyped pairs, [String title, Array<Item>], which
 * SettingsPage casts by position, so any other shape fails when the page is built. The page reads
 * and writes an Item's or Metric's key through FloatingConfig.
 */
package org.welnenix.core

/**
 * 面板数据类型：分组（Group）由若干小节（[标题, Item 数组]）、可选的滑杆（Metric）与一个批量操作（Action）组成。
 * 各 vendor 的 groups() 描述内容，SettingsPage 把它们画成页面。
 */
class PanelTypes private constructor() {

    /** 批量操作按钮：label 为按钮文字，run 返回写入的键数（0 = 未写入）。 */
    interface Action {
        fun label(): String
        fun run(): Int
    }

    /**
     * 一个开关。invert = 开关显示存储值的反值（「*_off」键：打开 = 允许/显示）；
     * default = 未设置时视为关（只认显式 true，按 readStrict 读）。
     */
    class Item @JvmOverloads constructor(
        @JvmField val key: String,
        @JvmField val title: String,
        @JvmField val note: String? = null,
        @JvmField val default: Boolean = false,
        @JvmField val invert: Boolean = false,
    )

    /** 一个离散滑杆：在 values 各档之间选，labels 为各档显示文字（null = 数值 + unit）。 */
    class Metric(
        @JvmField val key: String,
        @JvmField val title: String,
        @JvmField val note: String?,
        @JvmField val unit: String,
        @JvmField val values: IntArray,
        @JvmField val labels: Array<String>?,
        @JvmField val default: Int,
    )

    /** 一页分组；special 标出收纳悬浮窗入口等扩展控制的「特殊功能」分组。 */
    class Group(
        @JvmField val title: String,
        @JvmField val sections: Array<Array<Any>>,
        @JvmField val metrics: Array<Metric>?,
        @JvmField val note: String?,
        @JvmField val action: Action?,
        @JvmField val special: Boolean,
    ) {
        /**
         * Sections only: no sliders, no action and not special.
         */
        constructor(title: String, sections: Array<Array<Any>>, note: String?) :
            this(title, sections, null, note, null, false)

        /**
         * The items are wrapped into one section titled "", which the page draws without a
         * heading; special is false.
         */
        constructor(title: String, items: Array<Item>, note: String?) : this(title, items, note, false)

        /** 不分小节的分组：整组即一个无标题小节。 */
        constructor(title: String, items: Array<Item>, note: String?, special: Boolean) :
            this(title, arrayOf(arrayOf<Any>("", items)), null, note, null, special)
    }
}
