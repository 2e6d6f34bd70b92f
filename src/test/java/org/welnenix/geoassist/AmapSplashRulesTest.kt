/*
 * Exercises three splash-ad rules without the host. resolveGate and denyAd act on SplashGate, a
 * Java class of the gate's shape; releaseCallback fires the failure callback carried in a blocked
 * request's arguments; and enabled combines store and local values. The window opened by
 * beginPresentation is closed in a finally block, so a failing assertion cannot leave the later
 * check inside it.
 */
package org.welnenix.geoassist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Splash rules: the cached-ad gate, the callback release that keeps the host unlocked, the local override. */
@RunWith(RobolectricTestRunner::class)
class AmapSplashRulesTest {

    class Callback {
        var failed: Any? = null
        fun onFailure(request: Any?, error: Throwable?) { failed = request }
    }

    @Test
    fun cachedAdIsDeniedOnlyInsideAPresentation() {
        val gate = AmapSplashRules.resolveGate(SplashGate::class.java)
        assertNotNull(gate)
        assertNull(AmapSplashRules.resolveGate(String::class.java))
        // Outside a presentation, the same fresh result is left alone.
        val outside = SplashGate().g(0, "")
        assertFalse(AmapSplashRules.denyAd(gate!!, outside))
        val prev = AmapSplashRules.beginPresentation()
        try {
            val r = SplashGate().g(0, "")
            assertTrue(AmapSplashRules.denyAd(gate, r))
            // Denial turns the result into a failure: a is set to 1 and b to nk_ad_blocked.
            assertEquals(1, r.a)
            assertEquals("nk_ad_blocked", r.b)
            assertFalse(AmapSplashRules.denyAd(gate, r)) // already not a success
        } finally {
            AmapSplashRules.endPresentation(prev)
        }
        assertFalse(AmapSplashRules.denyAd(gate, SplashGate().g(0, "")))
    }

    @Test
    fun blockedRequestReleasesTheHostCallback() {
        val cb = Callback()
        val req = Any()
        // Callback, the third argument, gets onFailure called with the first argument, the request
        // itself.
        assertTrue(AmapAlimama.releaseCallback(arrayOf(req, "cfg", cb)))
        assertEquals(req, cb.failed)
        // Without a callback to fire, the request must go through.
        assertFalse(AmapAlimama.releaseCallback(arrayOf(req)))
        assertFalse(AmapAlimama.releaseCallback(arrayOf(req, "no callback")))
    }

    @Test
    fun embeddedLocalSwitchOverridesTheStore() {
        assertFalse(AmapSplashRules.enabled(true, false, true))
        assertTrue(AmapSplashRules.enabled(false, false, true))
        assertTrue(AmapSplashRules.enabled(true, null, true))
    }
}
