/*
 * Intercepts the data push into a home tool grid view. For each grid it keeps a HomeState in
 * TmapTools.HOMES holding the latest list, its config signature and a hidden flag. After the
 * original call runs, it records the grid as TmapTools.lastGrid, hides or restores it, and queues
 * room calibration, a panel fit and, in debug mode, tree and fact dumps. Calls whose receiver is
 * not a View, or whose argument is null, pass straight through.
 */
package org.welnenix.tgeo

import android.view.View

import io.github.libxposed.api.XposedInterface

/**
 * Data push for the tool grid: remembers the latest list per grid, hides
 * the grid while the tool grid is off or its list is empty, and schedules
 * the follow-up layout work.
 */
class HomeDataFilterHook : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val thisObject = chain.getThisObject()
        val original = chain.getArg(0)
        if (thisObject is View && original != null) {
            // Creating the state and writing the new data both happen under the HOMES lock, which
            // is also taken below for the hidden flag.
            val state = synchronized(TmapTools.HOMES) {
                TmapTools.HOMES.getOrPut(thisObject) {
                    TmapTools.HomeState().also {
                        // getOrPut builds state only for a new key, so the listener is added once
                        // per grid. It requests a fit only when one of the four bounds actually
                        // changed.
                        thisObject.addOnLayoutChangeListener { _, left, top,
                                                               right, bottom,
                                                               oldLeft,
                                                               oldTop,
                                                               oldRight,
                                                               oldBottom ->
                            if (left != oldLeft || top != oldTop ||
                                right != oldRight || bottom != oldBottom)
                                TmapPanelFit.request(thisObject)
                        }
                    }
                }.also { current ->
                    current.data = original
                    current.signature = TmapTools.configSignature(original)
                    current.pending = false
                }
            }
            // Marks new grid data so PanelSettleHook settles the panel even when the level is
            // unchanged.
            TmapTools.settleDirty = true
            val result = chain.proceed()
            TmapTools.lastGrid = thisObject
            TmapTools.expandGridOnce(thisObject)
            // Reads the list the grid holds after the original call, through field h and then l.
            // If this is not a List, only the switch decides whether to hide.
            val list = H.field(H.field(thisObject, "h"), "l")
            // For example, with the tool grid visible and an empty list, hide is true; with the
            // tool grid switched off, the grid is hidden whatever the list holds.
            val hide = !Cfg.visible("ui_tool_grid", true) ||
                (list is List<*> && list.isEmpty())
            // Hide the grid while it has nothing to show; only a grid
            // hidden here is shown again.
            synchronized(TmapTools.HOMES) {
                if (hide) {
                    // Only a grid that is currently VISIBLE is flagged, so a grid the app itself
                    // made GONE or INVISIBLE is never marked here.
                    if (thisObject.visibility == View.VISIBLE) {
                        state.hidden = true
                        thisObject.visibility = View.GONE
                    }
                } else if (state.hidden) {
                    state.hidden = false
                    // If visibility has since moved away from GONE, it is left as the app set it.
                    if (thisObject.visibility == View.GONE) {
                        thisObject.visibility = View.VISIBLE
                    }
                }
            }
            Diag.count("tool_data", 1, if (hide) 1 else 0)
            if (Cfg.debug()) {
                TmapTools.scheduleDump(thisObject, "update")
                TmapTools.scheduleFacts(thisObject, "update")
            }
            // Records the grid's layout height before calibration is queued, or -1 when it has no
            // layout params.
            TmapTools.roomFullLp = thisObject.layoutParams?.height ?: -1
            TmapTools.scheduleRoom(thisObject)
            TmapPanelFit.request(thisObject)
            return result
        }
        return chain.proceed()
    }
}
