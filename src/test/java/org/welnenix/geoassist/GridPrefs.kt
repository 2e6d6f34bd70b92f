package org.welnenix.geoassist

import io.github.libxposed.standin.LocalFramework

/** Writes a setting into the module's remote store, as the settings page does, for the grid and home tests. */
internal object GridPrefs {
    fun set(key: String, value: Boolean) {
        LocalFramework.store("nk_amap_prefs").edit().putBoolean(key, value).commit()
        Config.invalidate()
    }
}
