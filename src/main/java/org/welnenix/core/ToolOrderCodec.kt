/*
 * Validates, normalizes and stores the tool order, a JSON array of numeric string IDs kept under
 * KEY in SharedPreferences. decode() is the strict path and read() the lenient one. encode()
 * reuses decode(), so encoded output passes the same checks.
 */
package org.welnenix.core

import android.content.SharedPreferences
import kotlin.jvm.Throws
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONException

object ToolOrderCodec {
    const val KEY = "ui_tools_order"

    private val ID = Regex("[0-9]{1,12}")

    @JvmStatic
    @Throws(JSONException::class)
    fun decode(raw: String?): List<String> {
        // Null or empty input means no custom order.
        if (raw.isNullOrEmpty()) return emptyList()
        // 解析失败统一转成 IllegalArgumentException。
        val json = try { JSONArray(raw) } catch (e: Throwable) {
            throw IllegalArgumentException("工具排序格式错误", e)
        }
        // More than 256 items is rejected before any item is checked.
        if (json.length() > 256) throw IllegalArgumentException("工具排序项目过多")
        val seen = LinkedHashSet<String>()
        for (i in 0 until json.length()) {
            val value = json.get(i)
            // Each item must be a JSON string of 1 to 12 digits; an unquoted number such as 7 is
            // rejected. Duplicates keep their first position, so ["3","1","3"] gives [3, 1].
            val id = (value as? String)?.takeIf(ID::matches)
                ?: throw IllegalArgumentException("工具排序 ID 类型错误")
            seen.add(id)
        }
        return seen.toList()
    }

    @JvmStatic
    fun read(raw: String?): List<String> = try { decode(raw) } catch (e: Throwable) { emptyList() }

    @JvmStatic
    @Throws(JSONException::class)
    fun encode(ids: List<String>): String = JSONArray(decode(JSONArray(ids).toString())).toString()

    @JvmStatic
    fun persist(prefs: SharedPreferences, key: String, value: String): Boolean {
        val hadOld: Boolean
        val old: String?
        try { hadOld = prefs.contains(key); old = prefs.getString(key, null) }
        catch (e: Throwable) { return false }
        try {
            // Success requires both a committed write and an identical read-back.
            if (prefs.edit().putString(key, value).commit() && prefs.getString(key, null) == value) return true
        } catch (_: Throwable) {}
        try {
            val rollback = prefs.edit()
            // Restores the previous value, or removes the key if there was none, and then reports
            // failure.
            if (hadOld) rollback.putString(key, old) else rollback.remove(key)
            rollback.commit()
        } catch (_: Throwable) {}
        return false
    }
}
