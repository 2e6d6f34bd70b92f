package org.welnenix.core

/**
 * 부가 정보 카드 설정을 신/구 스키마 모두에서 다루는 공유 로직.
 *
 * 저장 스키마는 두 키셋을 품고 있다:
 *  - [KEY]         : 현재 단일 카드
 *  - [LEGACY_KEYS] : 보드/컨텐츠/축제 — [KEY]가 없을 때 이 중 하나라도 켜져 있으면 켜진 것으로 본다.
 *
 * 가져오기 때는 구/신이 섞여 들어오므로 [migrateImport]로 정규화한다.
 */
object FeedCardConfig {
    const val KEY = "feed_other"
    @JvmField
    val LEGACY_KEYS = arrayOf("feed_board", "feed_content", "feed_festival")

    /** 단일/구 카드 키인지 본다. */
    @JvmStatic
    fun owns(key: String?): Boolean = key == KEY || key in LEGACY_KEYS

    /** map에 기록된(저장된) 값을 기준으로 카드가 켜져 있는지 본다 — 미설정이면 false. */
    @JvmStatic
    fun enabled(values: Map<String, *>): Boolean {
        // A non-Boolean value counts as unset; an explicit false wins over any true legacy key.
        val new = values[KEY] as? Boolean
        if (new != null) return new
        // Only an exact true counts as on.
        return LEGACY_KEYS.any { values[it] == true }
    }

    /**
     * 가져오기 맵을 제자리에서 정규화한다.
     *  - [KEY]가 없고 구 키가 하나라도 있으면 → [KEY]를 합성하고 끝낸다.
     *  - [KEY]가 null로 들어 있으면 → 빠진 구 키를 null로 채운다.
     */
    @JvmStatic
    fun migrateImport(values: MutableMap<String, Any?>) {
        val hasNew = values.containsKey(KEY)
        // Uses containsKey, so a KEY stored as null skips synthesis and reaches the null-fill
        // below.
        if (!hasNew && LEGACY_KEYS.any { values.containsKey(it) }) {
            values[KEY] = enabled(values)
            return
        }
        if (values.containsKey(KEY) && values[KEY] == null) {
            for (old in LEGACY_KEYS) {
                // Legacy values already present are kept.
                if (!values.containsKey(old)) values[old] = null
            }
        }
    }
}
