/*
 * Classifies the installed com.autonavi.minimap package as domestic, Play, unknown or absent, and
 * turns the result into one diagnostic line. detect reads the package's version and installer from
 * PackageManager, then tries rules in a fixed priority and returns at the first match with a
 * reason code. describe formats that Info as key=value text and calls nativeVariant for the
 * variant field. Info holds everything describe needs, so formatting never queries the system
 * again.
 */
package org.welnenix.core

import android.content.Context
import android.os.Build

/**
 * 识别当前设备装的高德是「国内版 / Play 版」的哪一个。
 *
 * 检测结果由 [describe] 格式化为一行诊断文本。
 *
 * 判定规则：
 *  1. 安装来源是 com.android.vending  → Play 版
 *  2. versionName 第 3 段 ≥2  → Play；=0  → 国内版
 *  3. versionCode 170,000–170,199  → Play；170,200–179,999  → 国内版
 */
object AmapEdition {

    /** 高德所在包名。 */
    const val PKG_AMAP = "com.autonavi.minimap"

    /**
     * The installer package name is compared to this; a match decides PLAY before any version rule
     * is tried.
     */
    private const val PLAY_INSTALLER = "com.android.vending"

    /** 当前安装的高德归属哪一版。 */
    enum class Edition {
        /** 国内版。 */ DOMESTIC,

        /** Play 版。 */ PLAY,

        /** 无法判定版本。 */ UNKNOWN,

        /** 本机没装高德。 */ ABSENT,
    }

    /** 单次检测结果。 */
    class Info(
        @JvmField val edition: Edition,
        @JvmField val versionName: String?,
        @JvmField val versionCode: Long,
        @JvmField val installer: String?,
        /** 命中的判定规则代号（调试用）。 */
        @JvmField val reason: String,
    ) {
        /** 是否检测到任何高德。 */
        val installed: Boolean = edition != Edition.ABSENT

        /** 这一版对应的 native 变体。 */
        fun nativeVariant(): String? = when (edition) {
            // DOMESTIC：versionName 以 17.03. 开头用 17.03.0，否则用 17.02.0。
            Edition.DOMESTIC -> if (versionName?.startsWith("17.03.") == true) "17.03.0" else "17.02.0"
            // PLAY always maps to 17.02.2 whatever its versionName is; UNKNOWN and ABSENT have no
            // variant, which describe prints as none.
            Edition.PLAY -> "17.02.2"
            else -> null
        }

        /**
         * The when covers every Edition constant, so a new constant needs a branch here.
         */
        fun label(): String = when (edition) {
            Edition.DOMESTIC -> "国内版"
            Edition.PLAY -> "Play 版"
            Edition.UNKNOWN -> "版本未知"
            Edition.ABSENT -> "未安装"
        }
    }

    /**
     * 检测当前安装的高德版本。
     *
     * 判定顺序（优先级从高到低）：
     *  1. 没装 → ABSENT
     *  2. 安装来源 com.android.vending → PLAY
     *  3. versionName 第 3 段：≥2 → PLAY；=0 → DOMESTIC
     *  4. versionCode 落 170,000–170,199 → PLAY
     *  5. versionCode 落 170,200–179,999 → DOMESTIC
     *  6. 都不命中 → UNKNOWN
     */
    @JvmStatic
    fun detect(c: Context?): Info {
        // A missing Context gives UNKNOWN rather than ABSENT, because installation could not be
        // checked at all.
        if (c == null) return Info(Edition.UNKNOWN, null, 0, null, "no_context")
        val pi = try {
            c.packageManager.getPackageInfo(PKG_AMAP, 0)
        } catch (t: Throwable) {
            // Any failure of the lookup, including the package-not-found exception, is treated as
            // not installed.
            return Info(Edition.ABSENT, null, 0, null, "not_installed")
        } ?: return Info(Edition.ABSENT, null, 0, null, "not_installed")

        val versionName = pi.versionName
        // longVersionCode exists from API 28; older systems read the int versionCode and widen it.
        val versionCode: Long = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode
        else @Suppress("DEPRECATION") pi.versionCode.toLong()

        // 先走新接口，失败（含旧系统上方法不存在）再退回旧接口。
        val installer: String? = try {
            c.packageManager.getInstallSourceInfo(PKG_AMAP).installingPackageName
        } catch (t: Throwable) {
            try {
                @Suppress("DEPRECATION")
                c.packageManager.getInstallerPackageName(PKG_AMAP)
            } catch (t1: Throwable) {
                // If both installer lookups fail, installer stays null and the installer rule
                // simply never matches.
                null
            }
        }

        // 1. 安装来源——最可靠。
        if (PLAY_INSTALLER == installer) {
            return Info(Edition.PLAY, versionName, versionCode, installer, "installer=play")
        }
        // 2. versionName 第 3 段。
        versionName?.split(".")?.let { parts ->
            if (parts.size >= 3) {
                // Example: "17.02.2" gives seg 2 → PLAY and "17.03.0" gives 0 → DOMESTIC; seg 1 or
                // a non-numeric segment such as "0a" matches neither and falls through. The
                // returns inside let exit detect itself because let is inline.
                parts[2].toIntOrNull()?.let { seg ->
                    when {
                        seg >= 2 -> return Info(
                            Edition.PLAY, versionName, versionCode, installer,
                            "versionName.seg3=$seg",
                        )
                        seg == 0 -> return Info(
                            Edition.DOMESTIC, versionName, versionCode, installer,
                            "versionName.seg3=0",
                        )
                    }
                }
            }
        }
        // 3-5. versionCode 启发式。
        when {
            // Example: code 170150 → PLAY, 170250 → DOMESTIC, 180000 or 0 → UNKNOWN.
            versionCode in 170_000..170_199 -> return Info(
                Edition.PLAY, versionName, versionCode, installer,
                "versionCode=$versionCode",
            )
            versionCode in 170_200..179_999 -> return Info(
                Edition.DOMESTIC, versionName, versionCode, installer,
                "versionCode=$versionCode",
            )
        }
        // The collected name, code and installer are kept so the diagnostic line still shows why
        // nothing matched.
        return Info(Edition.UNKNOWN, versionName, versionCode, installer, "no_rule_matched")
    }

    /** 生成一行诊断文本。 */
    @JvmStatic
    fun describe(info: Info): String = buildString {
        // Keys always appear in this order; null values print as "?".
        append("event=amap_edition")
        append(" edition=").append(info.edition.name.lowercase())
        append(" name=").append(info.versionName ?: "?")
        append(" code=").append(info.versionCode)
        append(" installer=").append(info.installer ?: "?")
        append(" variant=").append(info.nativeVariant() ?: "none")
        append(" reason=").append(info.reason)
    }
}
