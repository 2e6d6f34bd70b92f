/*
 * Classifies home-page service cards into setting keys and drops those whose key the settings
 * disable. key(String) normalizes a name and maps it to a category, and key(JSONObject) searches
 * the card and its nested component and extra-info nodes for the first name that classifies.
 * visible and response apply this to a card list, and cached runs response only on text that holds
 * both a card list and a map-biz list.
 */
package org.welnenix.geoassist

import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

// 首页卡片过滤：识别服务卡类型，按设置移除被关闭的卡片。
object AmapCardRules {
    /**
     * The order is the priority: within each node, fields are checked in this order and the first
     * value that classifies wins.
     */
    private val NAME_KEYS = arrayOf(
        "cardName",
        "card_name",
        "bizName",
        "biz_name",
        "dataType",
        "data_type",
        "dataKey",
        "data_key",
        "name",
    )

    /**
     * Branches are tested top to bottom, so earlier ones win. For example, "weather_ranking"
     * yields feed_weather, not feed_board, and "recommend_activity" yields feed_festival, not
     * feed_content; an unmatched name returns null.
     */
    @JvmStatic
    fun key(name: String?): String? {
        val lower = name.orEmpty().lowercase()
        // Removes underscores, hyphens and whitespace after lowercasing; for example,
        // "Share_Trip-Taxi" becomes "sharetriptaxi", which maps to taxi_card.
        val normalized = lower.replace(Regex("[_\\-\\s]"), "")

        // 按优先级匹配规则
        return when {
            // "sharetriptaxi" / "taxiqs" / "taxiqsmarket" -> taxi_card
            normalized.contains("sharetriptaxi") ||
            normalized == "taxiqs" ||
            normalized == "taxiqsmarket" -> "taxi_card"

            // "frequentlocation(s)" -> home_chips
            normalized == "frequentlocations" ||
            normalized == "frequentlocation" -> "home_chips"

            // "weather" -> feed_weather
            normalized.contains("weather") -> "feed_weather"

            // "tipsranking" / "ranking" / "bangdan" / "榜单" -> feed_board
            normalized.contains("tipsranking") ||
            normalized.contains("ranking") ||
            normalized.contains("bangdan") ||
            normalized.contains("榜单") -> "feed_board"

            // "ridesharerecruit" / "festival" / "promote" / "activity" / "coupon" -> feed_festival
            normalized == "ridesharerecruit" ||
            normalized.contains("festival") ||
            normalized.contains("promote") ||
            normalized.contains("activity") ||
            normalized.contains("coupon") -> "feed_festival"

            // "contentcenter" / "contentfeed" / "feed" / "recommend" -> feed_content
            normalized.contains("contentcenter") ||
            normalized.contains("contentfeed") ||
            normalized == "feed" ||
            normalized.startsWith("recommend") -> "feed_content"

            else -> null
        }
    }

    @JvmStatic
    fun key(card: JSONObject): String? {
        val comp = card.optJSONObject("component")
        // Absent nodes leave null slots, which the loop skips. The card itself is checked before
        // its component and the extra-info nodes.
        val candidates = arrayOf(
            card,
            comp,
            card.optJSONObject("extra_info"),
            card.optJSONObject("extraInfo"),
            comp?.optJSONObject("extra_info"),
            comp?.optJSONObject("extraInfo"),
        )

        // 按节点顺序、字段顺序逐个检查，返回第一个命中的规则。
        for (obj in candidates) {
            obj ?: continue
            for (field in NAME_KEYS) {
                // optString yields an empty string for a missing field, and that classifies to
                // null, so missing fields never match.
                val fieldValue = obj.optString(field)
                val fieldKey = key(fieldValue)
                if (fieldKey != null) return fieldKey
            }
        }
        return null
    }

    @JvmStatic
    fun visible(card: JSONObject, settings: AmapData.Settings): Boolean {
        // A card that fits no category is always kept.
        val k = key(card) ?: return true
        return settings.enabled(k)
    }

    @JvmStatic
    fun response(raw: String, settings: AmapData.Settings): String {
        // Malformed raw text makes the JSONObject constructor throw, and that is not caught here.
        val root = JSONObject(raw)
        val data = root.optJSONObject("data") ?: return raw
        val list = data.optJSONArray("cardList") ?: return raw
        val kept = JSONArray()
        for (i in 0 until list.length()) {
            val card = list.optJSONObject(i)
            // Non-object entries are kept, and opt(i) puts back the original element unchanged.
            if (card == null || visible(card, settings)) kept.put(list.opt(i))
        }
        // When nothing was removed, the original string is returned, so unchanged responses are
        // never re-serialized.
        if (kept.length() == list.length()) return raw
        data.put("cardList", kept)
        return root.toString()
    }

    /**
     * A cheap substring test runs before any parsing; both quoted keys must appear somewhere in
     * the text, otherwise raw is returned untouched.
     */
    @JvmStatic
    fun cached(raw: String, settings: AmapData.Settings): String =
        if (raw.contains("\"cardList\"") && raw.contains("\"mapBizList\"")) response(raw, settings) else raw
}
