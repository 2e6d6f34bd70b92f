/*
 * Tests Config and CfgStore against two SharedPreferences: remote, the nk_amap_prefs store served
 * by LocalFramework, and local, the app's own CfgStore.LOCAL_PREFS file. setUp clears both, sets
 * the framework to LSPosed with no module, and invalidates Config so no cached value leaks between
 * tests; tearDown resets the module, framework and cache. Setting H.module plays the hooked side;
 * without it the code runs as the module app. backend() reports which store then wins, and the
 * tests check it before writing.
 */
package org.welnenix.geoassist

import android.content.Context
import android.content.SharedPreferences
import io.github.libxposed.api.XposedModule
import io.github.libxposed.standin.LocalFramework
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Settings as the hooks and the panel read them: panel defaults, the store that wins, and who may write where. */
@RunWith(RobolectricTestRunner::class)
class ConfigTest {

    private lateinit var remote: SharedPreferences
    private lateinit var local: SharedPreferences

    @Before
    fun setUp() {
        HostInfo.framework = "LSPosed"
        H.module = null
        remote = LocalFramework.store("nk_amap_prefs").also { it.edit().clear().commit() }
        local = RuntimeEnvironment.getApplication().getSharedPreferences(CfgStore.LOCAL_PREFS, Context.MODE_PRIVATE)
            .also { it.edit().clear().commit() }
        Config.invalidate()
    }

    @After
    fun tearDown() {
        H.module = null
        HostInfo.framework = null
        Config.invalidate()
    }

    @Test
    fun defaultsFollowThePanelNotes() {
        // With nothing stored, switches on by default read true and the opt-in ones below read
        // false.
        assertTrue(Config.visible("feed_weather"))
        assertTrue(Config.installGate("push_off"))
        // 默认关闭 / opt-in / 默认开启 (not blocked) in the panel notes.
        for (k in listOf("amap_fps_on", "voice_classic", "push_hard_off", "push_kill_off", "cruise_force_off")) {
            assertFalse(k, Config.visible(k))
        }
        assertFalse(Config.selected("labels_on"))
        assertFalse(Config.debugLog())
        assertEquals(100, Config.naviInfoPercent())
        // The percent is clamped to 200 here, and the value is seen without an invalidate call, so
        // Config follows remote changes.
        remote.edit().putInt("navi_info_percent", 250).putBoolean("labels_on", true).commit()
        assertEquals(200, Config.naviInfoPercent())
        assertTrue(Config.selected("labels_on"))
    }

    @Test
    fun hookedSideReadsTheRemoteStoreAndNeverWritesIt() {
        H.module = object : XposedModule() {}
        remote.edit().putBoolean("track_off", false).commit()
        assertEquals(Config.BACKEND_REMOTE, Config.backend())
        // remote holds false, so the gate is shut.
        assertFalse(Config.installGate("track_off"))
        // The local commit counts; the read-only remote view is not touched and still wins.
        assertTrue(Config.put("track_off", true))
        assertEquals(false, remote.all["track_off"])
        assertEquals(true, local.all["track_off"])
        assertFalse(Config.visible("track_off"))
        // Strings follow the same rule: they are written locally and stay absent from remote.
        assertTrue(CfgStore.writeString("ui_tools_order", "[\"3\"]"))
        assertFalse(remote.contains("ui_tools_order"))
        // A write from the module app reaches the cached view through the change listener.
        assertTrue(Config.visible("feed_weather"))
        remote.edit().putBoolean("feed_weather", false).commit()
        assertFalse(Config.visible("feed_weather"))
    }

    @Test
    fun embeddedLocalValuesWin() {
        // LSPatch with a module set selects the local backend, where local values override remote
        // ones.
        HostInfo.framework = "LSPatch"
        H.module = object : XposedModule() {}
        remote.edit().putBoolean("alimama_splash_off", false).commit()
        local.edit().putBoolean("alimama_splash_off", true).commit()
        assertEquals(Config.BACKEND_LOCAL, Config.backend())
        assertTrue(Config.visible("alimama_splash_off"))
        assertTrue(Config.put("home_chips", false))
        assertFalse(Config.visible("home_chips"))
        // With true, the first map wins on shared keys, and keys found only in the second are
        // added: a stays 1, b is 3.
        assertEquals(mapOf("a" to 1, "b" to 3), CfgStore.mergeValues(true, mapOf("a" to 1), mapOf("a" to 2, "b" to 3)))
    }

    @Test
    fun moduleAppWritesThroughTheService() {
        assertEquals(Config.BACKEND_REMOTE, Config.backend())
        // With no module, backend is remote, and put writes straight into that store.
        assertTrue(Config.put("push_off", false))
        assertEquals(false, remote.all["push_off"])
        assertTrue(Config.put("ui_tools_order", "[\"5\",\"86\"]"))
        assertEquals("[\"5\",\"86\"]", remote.getString("ui_tools_order", null))
        // AmapToolOrder.current decodes the same stored string.
        assertEquals(listOf("5", "86"), AmapToolOrder.current())
        assertNull(Config.getString("absent", null))
    }

    @Test
    fun legacyFeedCardsFollowTheFeedOtherSwitch() {
        // The legacy card keys feed_board and feed_content are on by default, off once feed_other
        // is stored false, and on again after it is removed. Each direct write is followed by
        // invalidate before reading.
        assertTrue(AmapData.CURRENT.enabled("feed_board"))
        remote.edit().putBoolean("feed_other", false).commit()
        Config.invalidate()
        assertFalse(AmapData.CURRENT.enabled("feed_content"))
        remote.edit().remove("feed_other").putBoolean("feed_festival", true).commit()
        Config.invalidate()
        assertTrue(AmapData.CURRENT.enabled("feed_board"))
    }
}
