/*
 * Baidu hook helper; its debug lines appear only while debug_log is stored true.
 */
package org.welnenix.bgeo

import org.welnenix.core.HookBase

/** 百度侧挂钩工具：共用 [HookBase]，调试行随「调试日志」（debug_log）开关输出。 */
object H : HookBase("NKBGeo") {
    override fun debugEnabled(): Boolean = Cfg.visible(Cfg.K_DEBUG, Spec.defaultVisible(Cfg.K_DEBUG))
}
