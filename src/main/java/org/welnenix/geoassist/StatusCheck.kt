/*
 * Provides a static enabled check for Java callers that answers a constant.
 */
package org.welnenix.geoassist

import kotlin.jvm.JvmStatic

object StatusCheck {
    /** Always returns `true`. */
    @JvmStatic
    fun amEnabled(): Boolean = true
}
