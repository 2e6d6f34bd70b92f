/*
 * Opens the chips scheme for this cell's fixed index through AmapNativeHome.openChipsScheme.
 */
package org.welnenix.geoassist

import android.view.View

class ChipCellClickListener(private val scheme: String, private val idx: Int) : View.OnClickListener {
    override fun onClick(v: View) = AmapNativeHome.openChipsScheme(v.context, scheme, idx)
}
