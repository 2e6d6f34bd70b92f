/*
 * Finds where visible content ends inside a drawer, in drawer coordinates, by first summing
 * offsets from root up to the drawer, then scanning root's subtree for the lowest visible,
 * non-excluded leaf; -1 means none was found.
 */
package org.welnenix.bgeo

import android.view.View
import android.view.ViewGroup
import kotlin.math.ceil

/** 测量 root 下可见内容的底边（相对 drawer 坐标），excludedIds 中的视图不计入。 */
internal class BaiduPanelContent private constructor() {
  companion object {
    @JvmStatic
    fun bottom(root: View, drawer: View, excludedIds: IntArray): Int {
      var top = 0.0f
      var child = root
      // Checks at most 49 ancestors and returns -1 if the drawer is not among them.
      for (depth in 0..48) {
        if (child === drawer) {
          val bottom = scan(root, top, excludedIds, 0)
          // Rounds up, so 120.3 becomes 121.
          return if (bottom < 0.0f) -1 else ceil(bottom.toDouble()).toInt()
        }
        val parent = child.parent as? View ?: return -1
        top += child.y - parent.scrollY
        child = parent
      }
      return -1
    }

    private fun scan(node: View, top: Float, excludedIds: IntArray, depth: Int): Float {
      if (node.visibility != View.VISIBLE || excludedIds.contains(node.id)) {
        return -1.0f
      }
      // Past depth 48, the node's full height is counted instead of scanning further.
      if (depth >= 48) {
        return top + node.height
      }
      if (node is ViewGroup && node.childCount > 0) {
        var content = -1.0f
        for (index in 0 until node.childCount) {
          val child = node.getChildAt(index)
          val result = scan(child, top + child.y - node.scrollY, excludedIds, depth + 1)
          if (result > content) {
            content = result
          }
        }
        // Adds the group's bottom padding below its deepest child.
        return if (content < 0.0f) -1.0f else content + node.paddingBottom
      }
      return if (node.width > 0 && node.height > 0) top + node.height else -1.0f
    }
  }
}
