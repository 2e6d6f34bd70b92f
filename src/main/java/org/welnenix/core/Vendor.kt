/*
 * Records which host app this code runs in, accepting only three known package names.
 */
package org.welnenix.core

import android.content.Context

class Vendor private constructor() {
    companion object {
        const val BAIDU = "com.baidu.BaiduMap"
        const val TMAP = "com.tencent.map"
        const val AMAP = "com.autonavi.minimap"

        // 宿主包名：只接受已知包名，首次写入后不再改变。
        @Volatile private var HOST: String? = null

        @JvmStatic
        fun host(pkg: String?) {
            // Only a known package is accepted, and only the first one sticks. Later calls with a
            // different package are ignored.
            if (!known(pkg) || HOST != null) return
            HOST = pkg
        }

        /** 模块 App 的设置页切到哪个 vendor 的页就选哪个（宿主进程里以 host(pkg) 首次写入为准）。 */
        @JvmStatic
        fun select(pkg: String?) {
            if (known(pkg)) HOST = pkg
        }

        private fun known(pkg: String?): Boolean = pkg == AMAP || pkg == BAIDU || pkg == TMAP

        @JvmStatic fun host(): String? = HOST
        @JvmStatic fun baidu(): Boolean = BAIDU == HOST
        @JvmStatic fun tmap(): Boolean = TMAP == HOST

        @JvmStatic
        fun from(context: Context?): Boolean {
            // Sets the host from the context if it is not set yet, then reports baidu() for
            // whichever host is stored.
            if (context != null) {
                try { host(context.packageName) } catch (_: Throwable) {}
            }
            return baidu()
        }
    }
}
