/*
 * Hides personal-center entries according to settings: the favorites toolbar item, the toolbar
 * row, vehicle parts and several data sections. Item lists are filtered before they reach the
 * toolbar. Hooked methods named a and invoke are skipped by returning null without proceeding. The
 * section setters get null as their last argument. Each suppression is reported to Diag, and the
 * favorites and vehicle keys are read with a visible default.
 */
package org.welnenix.tgeo

import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedInterface.Chain

/** My-page/vehicle entries. */
object TmapMine {
    private const val PC = "com.tencent.map.personalCenter.PersonalCenter"

    @JvmStatic fun install(cl: ClassLoader) {
        // Without the PersonalCenter class, no hook in this method is installed, including those
        // on other classes.
        val pc = cls(cl, PC) ?: return
        hookSig(cls(cl, "com.tencent.map.personalCenter.components.ToolbarComponent.utils.ToolbarUtilsKt"),
            "a", "tmap_my_favorites",
            object : XposedInterface.Hooker {
                // Filters the list the original returns, so the favorites item is gone for every
                // caller of that result.
                override fun intercept(chain: Chain): Any? = filterFavorites(chain.proceed())
            },
            Boolean::class.javaPrimitiveType)
        hookSig(cls(cl, "com.tencent.map.personalCenter.components.ToolbarComponent.ToolbarComponentAttr"),
            "setToolItems", "tmap_my_favorites_attr",
            object : XposedInterface.Hooker {
                override fun intercept(chain: Chain): Any? {
                    val raw = chain.getArg(0)
                    val filtered = filterFavorites(raw)
                    // When nothing was removed, this proceeds with the original arguments, so the
                    // call stays untouched.
                    return if (filtered === raw) chain.proceed() else chain.proceed(arrayOf(filtered))
                }
            },
            List::class.java)
        hookAll(cls(cl, "com.tencent.map.personalCenter.components.ToolbarComponent.ToolbarComponentKt"),
            "a", "tmap_my_toolbar_row", object : XposedInterface.Hooker {
                override fun intercept(chain: Chain): Any? {
                    if (Cfg.visible("my_favorites", true)) return chain.proceed()
                    // The original body never runs; the caller receives null instead.
                    Diag.hit("my_toolbar_row_hidden"); return null
                }
            })
        cls(cl, "com.tencent.map.personalCenter.components.VehicleComponentKt")?.let {
            hookAll(it, "a", "tmap_my_vehicle_comp", object : XposedInterface.Hooker {
                override fun intercept(chain: Chain): Any? {
                    Diag.hit("my_vehicle_comp")
                    if (Cfg.visible("my_vehicle", true)) return chain.proceed()
                    Diag.count("my_vehicle_comp", 1, 1)
                    if (Cfg.debug()) log(Log.INFO, "NKTGeo", "tmap_mine: VehicleComponent suppressed")
                    return null
                }
            })
        }
        // This only records that the callback ran and never changes its behaviour.
        watch(cl, "$PC\$created\$3", "my_created")
        // While my_vehicle is hidden, this callback is skipped and counted as an async
        // suppression.
        hookAll(cls(cl, "$PC\$created\$10"), "invoke", "tmap_my_created_vehicle",
            object : XposedInterface.Hooker {
                override fun intercept(chain: Chain): Any? {
                    Diag.hit("my_created_vehicle")
                    if (Cfg.visible("my_vehicle", true)) return chain.proceed()
                    Diag.count("my_vehicle_async", 1, 1)
                    return null
                }
            })
        // Pass null as the data argument of these setters while the entry is hidden.
        nullOut(pc, "setPointsCenterData", "access\$setPointsCenterData", "my_points", "my_points")
        nullOut(pc, "setPersonalizationData", "access\$setPersonalizationData",
            "my_personalization", "my_personalization")
        nullOut(pc, "setMiniProgramData", "access\$setMiniProgramData", "my_miniprogram",
            "my_miniprogram")
        nullOut(pc, "setActivityZoneData", "access\$setActivityZoneData", "my_activity_zone",
            "my_activity_zone")
        nullOut(pc, "setVehicleList", "access\$setVehicleList", "my_vehicle", "my_vehicle")
        // Shares the my_vehicle key, so the banner hides with the vehicle list but is counted
        // under its own tag.
        nullOut(pc, "setSellCarBannerData", "access\$setSellCarBannerData", "my_vehicle",
            "my_vehicle_banner")
    }

    private fun filterFavorites(result: Any?): Any? {
        if (Cfg.visible("my_favorites", true) || result !is List<*>) return result
        // An item is dropped if its name is favorites or its title equals the fixed label; items
        // lacking both getters are kept unless call yields a matching value.
        val kept = result.filter {
            val name = call(it, "getName")
            "favorites" != name && call(it, "getTitle") != "收藏"
        }
        Diag.count("my_favorites", result.size, result.size - kept.size)
        // Returns the same instance when nothing was dropped, which the setToolItems hook relies
        // on to detect no change by identity.
        return if (kept.size == result.size) result else kept
    }

    private fun watch(cl: ClassLoader, name: String, tag: String) {
        hookAll(cls(cl, name), "invoke", "tmap_$tag", object : XposedInterface.Hooker {
            override fun intercept(chain: Chain): Any? { Diag.hit(tag); return chain.proceed() }
        })
    }

    private fun nullOut(owner: Class<*>, instanceName: String, staticName: String,
                        key: String, tag: String) {
        // One hooker serves both the instance setter and its static access bridge. In both, the
        // data is the last argument, since the bridge takes the instance first.
        val hk: XposedInterface.Hooker = object : XposedInterface.Hooker {
            override fun intercept(chain: Chain): Any? {
                val a = argsOf(chain)
                val last = a.size - 1
                if (Cfg.visible(key)) return chain.proceed()
                // A call with no arguments, or with data that is already null, passes through and
                // is not counted.
                if (last < 0 || a[last] == null) return chain.proceed()
                Diag.count(tag, a.size, 1)
                if (Cfg.debug()) log(Log.INFO, "NKTGeo", "tmap_mine: suppress $key")
                a[last] = null
                return chain.proceed(a)
            }
        }
        hookAll(owner, instanceName, "tmap_$tag", hk)
        hookAll(owner, staticName, "tmap_${tag}_acc", hk)
    }

    /**
     * Copies the arguments into a fresh array that the hook can change. Any failure gives an empty
     * array, which the hook treats as nothing to suppress.
     */
    fun argsOf(chain: Chain): Array<Any?> = try {
        chain.getArgs().let { src -> Array(src.size) { src[it] } }
    } catch (t: Throwable) { emptyArray() }
}
