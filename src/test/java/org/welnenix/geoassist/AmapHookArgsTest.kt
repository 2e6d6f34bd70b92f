/*
 * Checks the argument rewriters that H.hookSig installs on a local Engine class. Engine echoes its
 * three arguments as text, so each assertion shows exactly what reached the method after the hook
 * ran. setUp installs a bare module and clears earlier hooks, and tearDown removes the module
 * again.
 */
package org.welnenix.geoassist

import io.github.libxposed.api.XposedModule
import io.github.libxposed.standin.LocalFramework
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Argument rewriting as the fps cap and building patch place it. */
@RunWith(RobolectricTestRunner::class)
class AmapHookArgsTest {

    class Engine {
        fun setRenderFpsWithTimer(id: Int, fps: Int, timer: Boolean) = "$id/$fps/$timer"
    }

    @Before
    fun setUp() {
        H.module = object : XposedModule() {}
        LocalFramework.reset()
    }

    @After
    fun tearDown() {
        H.module = null
    }

    @Test
    fun valueReplacesTheArgumentAndNullLeavesIt() {
        var cap: Int? = 60
        val m = Engine::class.java.getDeclaredMethod("setRenderFpsWithTimer", Int::class.java, Int::class.java, Boolean::class.java)
        // argPlusFlag(1, …, 2) writes the Value into argument 1 and sets the boolean at index 2 to
        // true. When the Value yields null, both arguments pass through untouched, so the second
        // call still sees 120 and false.
        H.hookSig(Engine::class.java, m.name, "t", AmapHookArgs.argPlusFlag(1, AmapHookArgs.Value { cap }, 2),
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
        assertEquals("1/60/true", LocalFramework.call(m, Engine(), 1, 120, false))
        cap = null
        assertEquals("1/120/false", LocalFramework.call(m, Engine(), 1, 120, false))
        // Clearing hooks here means the next assertion sees the arg(0, …) rewriter alone, with no
        // leftover argPlusFlag hook.
        LocalFramework.reset()
        H.hookSig(Engine::class.java, m.name, "t", AmapHookArgs.arg(0, AmapHookArgs.Value { 7 }),
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
        assertEquals("7/120/false", LocalFramework.call(m, Engine(), 1, 120, false))
    }
}
