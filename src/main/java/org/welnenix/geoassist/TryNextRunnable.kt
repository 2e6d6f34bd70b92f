package org.welnenix.geoassist

import android.view.View

class TryNextRunnable(
    private val page: View,
    private val block: View,
    private val cells: Int,
    private val pass: Int,
    private val node: String,
    private val idx: Int
) : Runnable {
    /**
     * Runs the index it was built with, as AttemptRunnable runs its pass: the poster steps it.
     */
    override fun run() = AmapSearchGrid.tryNext(page, block, cells, pass, node, idx)
}
