/*
 * Captures a step's views, counts and index, and when run calls tryNext with the index advanced by
 * one.
 */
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
    override fun run() = AmapSearchGrid.tryNext(page, block, cells, pass, node, idx + 1)
}
