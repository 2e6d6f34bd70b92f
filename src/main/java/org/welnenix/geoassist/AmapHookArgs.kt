/*
 * Builds Xposed hookers that swap one argument for a value fetched at each call. If fetching
 * throws or gives null, the call proceeds untouched. Otherwise a boolean flag argument can also be
 * forced on.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedInterface

/** 改写被挂方法的参数：每次调用时取值，取到 null 则原样放行。 */
object AmapHookArgs {

    fun interface Value {
        fun get(): Any?
    }

    /** 第 [index] 个参数换成 [value] 的当前值。 */
    @JvmStatic
    fun arg(index: Int, value: Value): XposedInterface.Hooker = argPlusFlag(index, value, -1)

    /** 同 [arg]，且取到值时把第 [flagIndex] 个布尔参数置为 true（如 setRenderFpsWithTimer 的计时开关）。 */
    @JvmStatic
    fun argPlusFlag(index: Int, value: Value, flagIndex: Int): XposedInterface.Hooker = XposedInterface.Hooker { chain ->
        val v = try { value.get() } catch (_: Throwable) { null }
        if (v == null) return@Hooker chain.proceed()
        // The arguments are copied before the replacement; an index outside the argument list
        // throws here.
        val args = chain.args.toTypedArray<Any?>()
        args[index] = v
        // A flagIndex of -1, as arg passes, means no flag is set.
        if (flagIndex >= 0) args[flagIndex] = true
        chain.proceed(args)
    }
}
