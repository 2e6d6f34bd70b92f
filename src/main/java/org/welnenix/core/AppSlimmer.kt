/*
 * Frees storage by deleting named cache, log, crash, ad and update subdirectories, plus top-level
 * files with throwaway extensions. It works either inside the calling app's own process or, for
 * another package, through a root shell script. The in-process path walks four app directories,
 * checks each candidate with shouldPreserve, removes it with deleteRecursive, and sums bytes and
 * files into a Result. The root path builds one script from the same name lists, runs it under su,
 * and reads the freed total back from a FREED= line. scheduleAutoClean wraps the in-process path
 * with a main-process check, a stored-timestamp cooldown and a delayed background thread.
 */
package org.welnenix.core

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Locale

/**
 * 应用瘦身：清掉 App 的缓存、日志、崩溃、广告等碎片，不动命中 NEVER_TOUCH 的资产。
 *
 * 两种方式：
 *
 * 1. [cleanInProcess]：在传入 Context 所在进程内，删它自己的缓存目录、
 *    filesDir 与外置目录下的安全子目录和一次性碎片。
 *
 * 2. [cleanViaRoot]：通过 `su -c` 执行脚本，删目标包 `/data/data`、
 *    `/data/user/0` 与 `Android/data` 下的安全子目录和一次性碎片。
 *
 * 两种方式都 best-effort，运行时异常都接住，不向外抛出。
 */
object AppSlimmer {

    private const val TAG = "NKSlim"
    const val K_SLIM_AUTO = "slim_auto"   // 自动瘦身开关
    private const val SLIM_PREFS = "nk_slimmer"
    /**
     * Key holding the wall-clock millis of the last finished auto clean; only scheduleAutoClean
     * reads and writes it.
     */
    private const val K_LAST_CLEAN = "last_auto_ms"
    private const val AUTO_COOLDOWN_MS = 24L * 3600 * 1000 // 自动瘦身 24 小时节流

    /** cacheDir/（及外置缓存目录）下要删掉的子目录名。 */
    private val SAFE_CACHE_DIRS = arrayOf(
            "amap_ad", "alimama", "splash", "splash_ad", "ad_cache", "ads",    // 广告 / 开屏
            "bd_ad", "mobads", "gdt_cache", "pangle", "bytedance", "tt_ad", "ksad",
            "crash", "crashes", "tombstone", "tombstones", "anr", "anr_trace", // 崩溃 / ANR 遗留
            "log", "logs", "xlog", "mars_xlog",                                // 日志
            "ut", "analytics", "telemetry", "apm", "beacon",                   // 埋点 / 统计
            "bugly",
            "image_manager_disk_cache", "glide", "fresco",                    // 图片缓存
            "okhttp", "http_cache",                                            // 网络缓存
            "update_apk", "app_update", "patch_cache",                         // 更新包
            "temp", "tmp")
    /** 文件名命中就绝不删的片段（不区分大小写）。 */
    private val NEVER_TOUCH = arrayOf(
            "shared_prefs", "databases", "code_cache", "lib", "oat", "baseline",
            "vmap", "vmp", "offlinemap", "offline", "mapdata", "3dmodel",      // 导航/离线地图
            "navi", "route",
            "favorite", "fav", "account", "login", "token", "cookie",          // 账号 / 收藏
            "content.db", "style_", "map_assets",
            "res", "ajx", "talos", "kuikly")                                   // bundle / 框架资源

    /** filesDir/ 下要删的子目录名。 */
    private val SAFE_FILES_SUBDIRS = arrayOf(
            "logs", "log", "crash", "crashes", "tombstone", "tombstones",
            "anr", "xlog", "mars", "apm", "beacon", "bugly",
            "ad_cache", "splash_cache", "alimama", "mobads", "update_apk", "app_update")

    /** 外置 files 目录下要删的相对路径，仍经过 shouldPreserve 把关。 */
    private val SAFE_EXT_DIRS = arrayOf(
            "log", "logs", "crash", "crashes", "anr", "splash", "ad", "ads",
            "tmp", "autonavi/log", "BaiduMap/log", "BaiduMap/cache/splash",
            "BaiduMap/crash", "sosomap/log")

    /** 可废弃的文件扩展名（一次性文件）。 */
    private val DISPOSABLE_EXTS = arrayOf(".tmp", ".log", ".crash", ".dmp", ".apk", ".xlog")

    /**
     * Outcome of a clean: bytes freed and files deleted, or an error message. The root path
     * reports -1 bytes when the shell fails, and counts files only as 1 or 0 because the script
     * returns just a byte total.
     */
    class Result @JvmOverloads constructor(
            @JvmField val bytes: Long,
            @JvmField val files: Int,
            @JvmField val error: String? = null)

    /**
     * Picks the unit by steps of 1024. Below 1 MiB it shows whole KB with a floor of 1, so 100
     * bytes shows "1 KB" and 1536 bytes rounds to "2 KB". 5,242,880 bytes gives "5.0 MB", and from
     * 1024 MB up it shows two decimals in GB. Zero or negative input gives "0 KB".
     */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes <= 0) return "0 KB"
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format(Locale.US, "%.0f KB", maxOf(1.0, kb))
        val mb = kb / 1024.0
        if (mb < 1024) return String.format(Locale.US, "%.1f MB", mb)
        return String.format(Locale.US, "%.2f GB", mb / 1024.0)
    }

    /**
     * 给出的 Context 非空且启用时，在后台线程跑一遍进程内清理。有节流
     * （24 小时内最多跑一次），不阻塞调用方。
     */
    @JvmStatic
    fun scheduleAutoClean(ctx: Context?, enabled: Boolean) {
        if (ctx == null || !enabled) return
        try {
            // Application.getProcessName exists from API 28; a throw on older systems is
            // swallowed, so the clean still goes ahead there.
            val proc = Application.getProcessName()
            // Secondary processes carry a ':' suffix in their name, so only the main process
            // continues.
            if (proc != null && proc.contains(":")) return // 只在主进程跑
        } catch (ignored: Throwable) {
        }
        // The application context is kept by the background thread, so no Activity is held for the
        // delay and the clean.
        val appCtx = ctx.applicationContext ?: ctx
        val now = System.currentTimeMillis()
        try {
            // Returns when the stored last clean is under 24 hours old. A missing key reads as 0,
            // so the first run proceeds; with 23 hours elapsed (82,800,000 ms) the call returns
            // here.
            if (now - appCtx.getSharedPreferences(SLIM_PREFS, Context.MODE_PRIVATE)
                            .getLong(K_LAST_CLEAN, 0L) < AUTO_COOLDOWN_MS) return
        } catch (ignored: Throwable) {
        }
        // The thread sleeps, cleans, then records the finish time. An interruption or other
        // failure is swallowed before the timestamp write, so the stored time stays as it was and
        // a later call tries again.
        val t = Thread(Runnable {
            try {
                // 延迟 15 秒再跑，避开启动阶段。
                Thread.sleep(15000)
                val res = cleanInProcess(appCtx)
                try {
                    appCtx.getSharedPreferences(SLIM_PREFS, Context.MODE_PRIVATE)
                            .edit().putLong(K_LAST_CLEAN, System.currentTimeMillis()).apply()
                } catch (ignored: Throwable) {
                }
                Log.i(TAG, "event=app_slimmer_auto pkg=" + appCtx.getPackageName()
                        + " freed=" + res.bytes + " files=" + res.files)
            } catch (ignored: Throwable) {
            }
        }, "nk-slim-auto")
        // Daemon status means this thread does not keep the process's JVM from exiting.
        t.isDaemon = true
        t.start()
    }

    // ----------------------------------------------------------------
    // 进程内清理（best-effort）
    // ----------------------------------------------------------------

    /**
     * 在 `ctx` 所在的进程内，删 `ctx` 的 cacheDir、filesDir、外置 cacheDir 与
     * 外置 filesDir 下的安全子目录及一次性碎片。best-effort。
     */
    @JvmStatic
    fun cleanInProcess(ctx: Context?): Result {
        // A null context yields an error Result instead of throwing. Each later directory getter
        // is wrapped too, so a failing getter only skips its own step.
        if (ctx == null) return Result(0, 0, "上下文不可用")
        var totalBytes = 0L
        var totalFiles = 0

        // 1) 内部 cacheDir：固定安全名单
        var cache: File? = null
        try { cache = ctx.getCacheDir() } catch (ignored: Throwable) {}
        if (cache != null && cache.isDirectory) {
            // Each name is a direct child of cacheDir. shouldPreserve vets that child before
            // deleteRecursive goes inside it.
            for (name in SAFE_CACHE_DIRS) {
                val sub = File(cache, name)
                if (sub.exists() && !shouldPreserve(sub)) {
                    val r = deleteRecursive(sub)
                    totalBytes += r.first; totalFiles += r.second
                }
            }
            // 顶层散文件里的可废弃类型（.tmp/.log/.crash 等）
            val d = cleanDisposableFilesInDir(cache)
            totalBytes += d.first; totalFiles += d.second
        }

        // 2) filesDir/ 下日志 / 崩溃 / 广告 / 更新包子目录
        var files: File? = null
        try { files = ctx.getFilesDir() } catch (ignored: Throwable) {}
        if (files != null && files.isDirectory) {
            // filesDir gets only the subdirectory list; its top-level files are not swept by
            // extension.
            for (name in SAFE_FILES_SUBDIRS) {
                val sub = File(files, name)
                if (sub.exists() && !shouldPreserve(sub)) {
                    val r = deleteRecursive(sub)
                    totalBytes += r.first; totalFiles += r.second
                }
            }
        }

        // 3) 外置缓存目录：同样的安全名单 + 可废弃扩展类型
        var extCache: File? = null
        try { extCache = ctx.getExternalCacheDir() } catch (ignored: Throwable) {}
        if (extCache != null && extCache.isDirectory) {
            for (name in SAFE_CACHE_DIRS) {
                val sub = File(extCache, name)
                if (sub.exists() && !shouldPreserve(sub)) {
                    val r = deleteRecursive(sub)
                    totalBytes += r.first; totalFiles += r.second
                }
            }
            // Extension sweep on the external cache root, the same as for the internal cacheDir.
            val d = cleanDisposableFilesInDir(extCache)
            totalBytes += d.first; totalFiles += d.second
        }

        // 4) 外置 files 目录：App 自有外置日志 / 崩溃 / 开屏
        var extFiles: File? = null
        try { extFiles = ctx.getExternalFilesDir(null) } catch (ignored: Throwable) {}
        if (extFiles != null && extFiles.isDirectory) {
            // Entries may hold a slash, as in "BaiduMap/log". shouldPreserve then tests only the
            // last segment, "log", not "BaiduMap".
            for (rel in SAFE_EXT_DIRS) {
                val sub = File(extFiles, rel)
                if (sub.exists() && !shouldPreserve(sub)) {
                    val r = deleteRecursive(sub)
                    totalBytes += r.first; totalFiles += r.second
                }
            }
        }

        Log.i(TAG, "event=app_slimmer_done mode=inproc pkg=" + ctx.getPackageName()
                + " freed=" + totalBytes + " files=" + totalFiles)
        // The error field is null on success, even when nothing was found to delete.
        return Result(totalBytes, totalFiles, null)
    }

    // ----------------------------------------------------------------
    // root 清理
    // ----------------------------------------------------------------

    /**
     * 用 `su -c` 执行清理脚本并解析释放的字节数。包名只允许字母、数字、`_` 和 `.`。
     * 脚本输出形如 `FREED=<bytes>`，便于解析。
     */
    @JvmStatic
    fun cleanViaRoot(pkg: String): Result {
        // The package name is pasted into single-quoted shell paths, so only letters, digits, '_'
        // and '.' pass. A name such as "com.a;rm" fails here and nothing runs.
        if (pkg.isEmpty() || !pkg.matches(Regex("[A-Za-z0-9_.]+"))) {
            return Result(0, 0, "包名无效")
        }
        val cmd = buildRootScript(pkg)
        val out = StringBuilder()
        try {
            // Passing an argument array hands the whole script to su as the single argument after
            // -c.
            val proc = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
            try {
                // Stdout is drained before waitFor, so the child cannot stall on a full output
                // pipe.
                BufferedReader(InputStreamReader(proc.getInputStream())).use { r ->
                    var line: String? = r.readLine()
                    while (line != null) {
                        out.append(line).append('\n')
                        line = r.readLine()
                    }
                }
                val code = proc.waitFor()
                // A non-zero exit, including su refusing access, returns -1 bytes with an error,
                // as do the exception paths below.
                if (code != 0) return Result(-1, 0, "需要 root 权限才能跨应用清理（或请打开免 root 内置版悬浮窗执行）")
            } catch (t: Throwable) {
                return Result(-1, 0, "未授予 root 权限，无法跨应用清理")
            }
        } catch (t: Throwable) {
            return Result(-1, 0, "未授予 root 权限，无法跨应用清理")
        }
        var bytes = 0L
        // The last FREED= line wins; a missing or non-numeric value leaves 0. For example,
        // "FREED=2048000" gives 2,048,000 bytes and a file count of 1.
        for (line in out.toString().lines()) {
            if (line.startsWith("FREED=")) {
                bytes = (line.substring("FREED=".length).trim()).toLongOrNull() ?: 0L
            }
        }
        Log.i(TAG, "event=app_slimmer_done mode=root pkg=" + pkg + " freed=" + bytes)
        return Result(bytes, if (bytes > 0) 1 else 0, null)
    }

    /**
     * Builds one shell line for three roots. The cache and files subdirectory lists become quoted
     * paths; each existing directory is sized with du -sk, added into BEFORE in KiB, then removed.
     * The disposable-extension files directly under each root's cache are handled the same way. No
     * NEVER_TOUCH name check applies in this path.
     */
    private fun buildRootScript(pkg: String): String {
        val roots = listOf(
                "/data/user/0/$pkg",
                "/data/data/$pkg",
                "/sdcard/Android/data/$pkg")
        val sb = StringBuilder()
        sb.append("BEFORE=0; ")
        val targets = ArrayList<String>()
        for (root in roots) {
            for (d in SAFE_CACHE_DIRS) targets.add("$root/cache/$d")
            for (d in SAFE_FILES_SUBDIRS) targets.add("$root/files/$d")
        }
        sb.append("for p in"); for (t in targets) sb.append(" '").append(t).append('\'')
        // awk prints du's first column plus 0, forcing a numeric KiB value for the shell
        // arithmetic.
        sb.append("; do if [ -d \"\$p\" ]; then K=\$(du -sk \"\$p\" 2>/dev/null | awk '{print \$1+0}'); ")
                .append("BEFORE=\$((BEFORE + K)); rm -rf \"\$p\"; fi; done; ")
        // 可废弃扩展类型（一次性文件）：直接删文件本身，不动目录。
        for (root in roots) {
            for (ext in DISPOSABLE_EXTS) {
                // The '*' sits outside the quotes, so the shell expands it. If nothing matches,
                // the loop sees the literal pattern, which the -f test skips.
                sb.append("for f in '").append(root).append("/cache/'*").append(ext)
                        .append("; do if [ -f \"\$f\" ]; then K=\$(du -sk \"\$f\" 2>/dev/null | awk '{print \$1+0}'); ")
                        .append("BEFORE=\$((BEFORE + K)); rm -f \"\$f\"; fi; done; ")
            }
        }
        // Converts KiB to bytes; for example, BEFORE=2000 prints FREED=2048000.
        sb.append("echo \"FREED=\$((BEFORE * 1024))\"")
        return sb.toString()
    }

    // ----------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------

    /** 名字包含（不区分大小写）NEVER_TOUCH 里任一片段则跳过。 */
    private fun shouldPreserve(file: File): Boolean {
        // The match is a case-insensitive substring test on this entry's own name only. For
        // example, "Account_v2" is kept because it contains "account". A name that the cache safe
        // list targets ("fresco" holds "res") is not kept.
        val low = file.name.lowercase(Locale.ROOT)
        if (low in SAFE_CACHE_DIRS) return false
        for (token in NEVER_TOUCH) {
            // Any token inside the name keeps the entry. For example, "progress.tmp" is kept
            // because it holds "res".
            if (low == token || low.contains(token)) return true
        }
        return false
    }

    /** 只删目录顶层散文件里命中 DISPOSABLE_EXTS 的扩展类型，不碰目录本身。 */
    private fun cleanDisposableFilesInDir(dir: File): Pair<Long, Int> {
        var bytes = 0L; var files = 0
        // listFiles returns null for an unreadable path or a non-directory, which yields (0, 0).
        val children = dir.listFiles() ?: return bytes to files
        for (c in children) {
            // Only top-level plain files are checked; subdirectories are left alone.
            if (c.isFile && !shouldPreserve(c) &&
                    c.name.lowercase(Locale.ROOT).let { low -> DISPOSABLE_EXTS.any { low.endsWith(it) } }) {
                val len = c.length()
                // The size is read before delete and counted only when delete returns true.
                if (c.delete()) { bytes += len; files++ }
            }
        }
        return bytes to files
    }

    /** 递归删除 `target`，跳过命中 NEVER_TOUCH 的文件/目录，返回 (释放字节, 删除文件数)。 */
    private fun deleteRecursive(target: File): Pair<Long, Int> {
        // Every nested entry is rechecked by name. A preserved file anywhere below therefore keeps
        // all its ancestor directories, because deleting a non-empty directory fails.
        if (shouldPreserve(target)) return 0L to 0
        var bytes = 0L
        var files = 0
        if (target.isDirectory) {
            val children = target.listFiles()
            if (children != null) for (child in children) {
                val sub = deleteRecursive(child)
                bytes += sub.first; files += sub.second
            }
        } else if (target.isFile) {
            val len = target.length()
            return if (target.delete()) len to 1 else 0L to 0
        }
        // Directories are deleted after their children, and this result is ignored. A directory
        // adds nothing to the counts, and a failed delete is silent; entries that are neither file
        // nor directory end up here too.
        target.delete()
        return bytes to files
    }
}
