/*
 * Gates splash ads to a presentation scope tracked per thread. beginPresentation raises the
 * thread's depth and returns its prior value, which must be handed back to endPresentation so
 * nested pairs unwind in order. resolveGate accepts a cache-gate class only if its methods and
 * result type have the expected shape, then returns the instance method g. denyAd rewrites a
 * successful g result in place only while the depth is nonzero. CACHE_GATES lists the candidate
 * gate class names.
 */
package org.welnenix.geoassist

import java.lang.reflect.Method
import java.lang.reflect.Modifier

object AmapSplashRules {
    private val presentationDepth = ThreadLocal<Int>()

    /**
     * The local value wins only when embedded and set: (true, false, true) gives false, (false,
     * false, true) gives true, and (true, null, x) gives x.
     */
    @JvmStatic fun enabled(embedded: Boolean, local: Boolean?, fallback: Boolean): Boolean =
        if (embedded && local != null) local else fallback

    /**
     * The first call on a thread returns 0 and stores 1; the caller keeps that 0 for
     * endPresentation.
     */
    @JvmStatic fun beginPresentation(): Int = (presentationDepth.get() ?: 0).also { presentationDepth.set(it + 1) }

    @JvmStatic fun endPresentation(previous: Int) {
        // Restoring depth 0 removes the entry instead of storing 0, so the thread holds no
        // leftover value.
        if (previous == 0) presentationDepth.remove() else presentationDepth.set(previous)
    }

    // Accepts the cache gate only if its whole method and result-type shape matches
    @JvmStatic fun resolveGate(owner: Class<*>?): Method? = try {
        // A null owner or a missing g gives null; other missing members throw and are caught as
        // null.
        val g = owner?.getDeclaredMethod("g", Int::class.javaPrimitiveType, String::class.java) ?: return null
        val result = g.returnType
        val singleton = owner.getDeclaredMethod("b")
        // The result type must be named Owner$a or Owner$ResultInfo, where Owner is the gate
        // class.
        if (Modifier.isStatic(g.modifiers) || result.name != "${owner.name}\$a" && result.name != "${owner.name}\$ResultInfo" ||
            owner.getDeclaredMethod("h", Int::class.javaPrimitiveType, String::class.java).returnType != result ||
            owner.getDeclaredMethod("a").returnType != Boolean::class.javaPrimitiveType ||
            owner.getDeclaredMethod("f", Int::class.javaPrimitiveType).returnType != Boolean::class.javaPrimitiveType ||
            !Modifier.isStatic(singleton.modifiers) || singleton.returnType != owner || !validResult(result)
        ) null else g.apply { isAccessible = true }
    } catch (_: Throwable) { null }

    /**
     * denyAd writes a and b, so these must be non-static, non-final fields of the expected types.
     */
    private fun validResult(type: Class<*>): Boolean = listOf(
        "a" to Int::class.javaPrimitiveType,
        "b" to String::class.java,
        "c" to String::class.java,
    ).all { (name, expected) -> type.getDeclaredField(name).let {
        it.type == expected && !Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers)
    } }

    // While a presentation is active, turns a successful gate result (state 0) into a blocked one
    @JvmStatic fun denyAd(method: Method, value: Any?): Boolean = try {
        val result = method.returnType
        // Only an exact instance of the result type is touched, not a subclass or null.
        if ((presentationDepth.get() ?: 0) == 0 || value == null || value.javaClass != result) false else {
            val status = result.getDeclaredField("a").apply { isAccessible = true }
            if (status.getInt(value) != 0) false else {
                // A status of 0 becomes 1 with b set to "nk_ad_blocked", and true is returned; any
                // nonzero status is left as it is.
                result.getDeclaredField("b").apply { isAccessible = true }.set(value, "nk_ad_blocked")
                status.setInt(value, 1)
                true
            }
        }
    } catch (_: Throwable) { false }

    @JvmField val CACHE_GATES = arrayOf("com.autonavi.minimap.util.StartSplashConfiger", "y96", "wm6")
}
