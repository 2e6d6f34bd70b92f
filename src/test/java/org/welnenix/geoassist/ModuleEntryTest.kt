package org.welnenix.geoassist

import io.github.libxposed.standin.LocalFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.welnenix.core.Vendor

@RunWith(RobolectricTestRunner::class)
class ModuleEntryTest {

    @Test
    fun entryLoadsFromInitListAndTakesItsHost() {
        val cl = javaClass.classLoader!!
        val modules = LocalFramework.load(cl, Vendor.BAIDU, Vendor.BAIDU, cl, null)
        assertEquals(1, modules.size)
        assertTrue(modules[0] is ModuleEntry)
        assertEquals(Vendor.BAIDU, Vendor.host())
    }
}
