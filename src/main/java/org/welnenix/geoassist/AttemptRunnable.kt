/*
 * Captures a page view and pass number so an attempt can run later.
 */
package org.welnenix.geoassist

import android.view.View

// 延迟回调：到点再调用一次 attempt(page, pass)。
class AttemptRunnable(private val page: View, private val pass: Int) : Runnable {
    override fun run() = AmapSearchGrid.attempt(page, pass)
}
