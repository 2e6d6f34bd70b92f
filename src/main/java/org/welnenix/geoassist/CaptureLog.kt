/*
 * Keeps a rolling in-memory ring of recent log records and can run a timed capture that mirrors
 * new records into a text report. note puts each record into the ring, which is trimmed by count
 * and by age. While a capture is live, note also appends a formatted line to BODY under LOCK and
 * passes snapshots to a single writer thread that rewrites the work file. toggleLive starts a
 * capture that snapshots config and shared_prefs; sample ticks on the main looper flush every five
 * seconds until endAt, then stopLive appends diffs against those snapshots and sends the report
 * through publish's fallback chain. dumpRecent writes the ring as a one-off report, and
 * notifyResult reports fetch outcomes by Toast or notification, skipping duplicates.
 */
package org.welnenix.geoassist

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CaptureLog {

    /**
     * Capture flag read without LOCK by note, flush's writer task and sample; startLive and
     * stopLive flip it inside LOCK so header and footer never interleave with event lines.
     */
    @Volatile private var live = false
    @Volatile private var liveName: String = ""
    /**
     * startAt also identifies the current capture: sample ticks carry it and stop once it changes.
     */
    @Volatile private var startAt = 0L
    @Volatile private var endAt = 0L
    /**
     * Throttles note-driven flushes to at most one per 2000 ms; flush updates it.
     */
    @Volatile private var lastFlush = 0L

    /**
     * Guards BODY, lines, the start snapshots and the header and footer writes; it is distinct
     * from the RING monitor.
     */
    private val LOCK = Any()
    /**
     * Whole text of the live report, rebuilt from empty on each start; flushes rewrite the full
     * file from it.
     */
    private val BODY = StringBuilder(1 shl 16)
    @Volatile private var lines = 0
    /**
     * Null means flush does nothing; flush's writer task compares by identity to drop writes meant
     * for an earlier capture.
     */
    @Volatile private var workFile: File? = null
    @Volatile private var cfgStart: Map<String, String>? = null
    @Volatile private var prefsStart: Map<String, String>? = null

    /**
     * 10 × 60 × 1000 = 600000 ms; the same span bounds the ring by age through RING_MS.
     */
    const val DURATION_MS = 10L * 60 * 1000
    private const val RING_MS = 10L * 60 * 1000
    private const val RING_MAX = 6000
    private const val SAMPLE_MS = 5000L

    /**
     * Each record is "epochMillis|MM-dd HH:mm:ss|priority letter|tag|message"; access synchronizes
     * on RING itself.
     */
    private val RING = ArrayDeque<String>()
    @Volatile private var appCtx: Context? = null

    /**
     * One daemon thread runs file rewrites in submission order and does not keep the process
     * alive.
     */
    private val WRITER: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "nk-capture-io").apply { isDaemon = true }
    }

    @JvmStatic
    fun running(): Boolean = live

    @JvmStatic
    fun remainSeconds(): Int {
        if (!live) return 0
        // Truncates to whole seconds, so 4999 ms left reports 4.
        val left = endAt - System.currentTimeMillis()
        if (left <= 0) return 0
        return (left / 1000L).toInt()
    }

    @JvmStatic
    fun currentName(): String = liveName

    @JvmStatic
    fun toggleLive(ctx: Context?): Boolean {
        if (live) {
            // A second toggle within 3000 ms of starting is ignored and still reports running, so
            // a double tap cannot end a fresh capture.
            if (System.currentTimeMillis() - startAt < 3000L) return true
            stopLive(ctx, "manual")
            return false
        }
        // Returns true whatever startLive did, since startLive swallows its errors; running()
        // gives the real state.
        startLive(ctx)
        return true
    }

    @JvmStatic
    fun dumpRecent(ctx: Context?): String? {
        return try {
            // Stored so a later toast from stopLive has a context.
            appCtx = ctx?.applicationContext
            val now = System.currentTimeMillis()
            val name = "nk_last10m_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(now)) + ".txt"
            val b = StringBuilder(1 shl 16)
            b.append("===== Mapadkiller 抓包：最近 10 分钟 =====\n")
            b.append("file=").append(name).append('\n')
            b.append("kind=前10分钟（点按钮之前的环形缓冲）\n")
            b.append("end=").append(ts(now)).append('\n')
            b.append("device=").append(Build.MANUFACTURER).append(" ")
                .append(Build.MODEL).append(" android=").append(Build.VERSION.RELEASE)
                .append(" sdk=").append(Build.VERSION.SDK_INT).append('\n')
            b.append("pkg=").append(ctx?.packageName ?: "?")
                .append(" module=").append(moduleVersion()).append('\n')
            b.append("cfg_now:\n")
            for ((k, v) in cfgSnapshot()) b.append("  ").append(k).append('=').append(v).append('\n')
            b.append("shared_prefs_now: ").append(prefsSnapshot(ctx).size).append(" 个 xml\n\n")
            b.append("===== 事件 =====\n")
            var n = 0
            // Iterates a copy so formatting happens outside the RING lock while note keeps adding.
            for (rec in ringCopy()) {
                b.append(pretty(rec)).append('\n')
                n++
            }
            b.append("\n===== 结束 =====\n")
            b.append("source=ring events=").append(n).append('\n')
            val content = b.toString()
            val path = publish(ctx, name, content)
            H.log(Log.INFO, TAG_RESULT, "event=capture_dump kind=last10m events=$n path=$path")
            path
        } catch (t: Throwable) {
            H.log(Log.WARN, TAG_RESULT, "event=capture_dump_fail err=$t")
            null
        }
    }

    @JvmStatic
    fun recentText(max: Int): String {
        val b = StringBuilder(1 shl 15)
        val list = ringCopy()
        // With 100 records and max 30, skip is 70, so only the newest 30 print; max below 1 counts
        // as 1, and a max above the size makes skip negative, so all records print.
        var skip = list.size - Math.max(1, max)
        for (rec in list) {
            if (skip-- > 0) continue
            b.append(pretty(rec)).append('\n')
        }
        return b.toString()
    }

    @JvmStatic
    fun recentCount(): Int = synchronized(RING) { RING.size }

    @JvmStatic
    fun note(priority: Int, tag: String?, msg: String?) {
        try {
            val now = System.currentTimeMillis()
            // 超长消息截断到 400 字符，并附原长度
            val m = if (msg != null && msg.length > 400) msg.substring(0, 400) + "…(len=" + msg.length + ")" else msg
            // A null tag becomes empty, while a null message prints as "null".
            val rec = "$now|${ts(now)}|${prio(priority)}|${tag ?: ""}|$m"
            synchronized(RING) {
                RING.addLast(rec)
                // The count cap applies first, so a burst of records drops the oldest even when
                // they are recent.
                while (RING.size > RING_MAX) RING.removeFirst()
                // With now = 1,000,000,000, cut is 999,400,000; a head stamped 999,399,999 is
                // removed, one stamped 999,400,000 stays.
                val cut = now - RING_MS
                while (RING.isNotEmpty()) {
                    val h = RING.peekFirst()
                    val p = h?.indexOf('|') ?: -1
                    val t = try { h!!.substring(0, p).toLong() } catch (_: Throwable) { -1L }
                    // Pruning stops at the first head inside the window, or at one whose timestamp
                    // does not parse (t = -1).
                    if (t <= 0 || t >= cut) break
                    RING.removeFirst()
                }
            }
            // The ring is always fed; the report only while a capture runs.
            if (!live) return
            synchronized(LOCK) { append(pretty(rec)) }
            // Besides the sample ticks, busy logging flushes at most every two seconds.
            if (now - lastFlush >= 2000) flush()
        } catch (_: Throwable) {}
    }

    // 抓取结果反馈：前台优先 Toast；否则发系统通知，通知不可用时回落 Toast。
    // 同一时刻 + 同结果只反馈一次；整体 try 包裹，异常不外抛。
    // 返回：仅前台 Toast 成功时返回 true，其余返回 false。
    private const val TAG_RESULT = "NKGeo"
    private const val CHANNEL_RESULT = "nk_capture_result"
    private const val NOTIFY_RESULT = 19779  // 固定 id，同类结果覆盖、不堆叠

    @Volatile private var lastResultAt = 0L   // 上一次已反馈结果的时间戳，用于去重
    /**
     * Paired with lastResultAt: only an identical timestamp and outcome counts as a duplicate.
     */
    @Volatile private var lastResultOk = false

    @JvmStatic
    fun notifyResult(
        ctx: Context?, foreground: Boolean, ok: Boolean, keys: Int, groups: String?,
        costMs: Long, at: Long, reason: String?,
    ): Boolean {
        return try {
            notifyResult0(ctx, foreground, ok, keys, groups, costMs, at, reason)
        } catch (t: Throwable) {
            ev(Log.WARN, "event=capture_feedback_fail err=$t")
            false
        }
    }

    // 反馈自身事件：写入 note（NKGeo）并输出到 logcat，两路各自独立 try，一路失败不影响另一路。
    private fun ev(priority: Int, msg: String) {
        try { note(priority, TAG_RESULT, msg) } catch (_: Throwable) {}
        try { Log.println(priority, TAG_RESULT, msg) } catch (_: Throwable) {}
    }

    private fun notifyResult0(
        ctx: Context?, foreground: Boolean, ok: Boolean, keys: Int, groups: String?,
        costMs: Long, at: Long, reason: String?,
    ): Boolean {
        val now = System.currentTimeMillis()
        // Callers passing at ≤ 0 get the current time, so such repeats rarely match as duplicates.
        val stamp = if (at > 0) at else now
        // 去重判定放 synchronized，避免并发下“检查与写入”的竞争。
        val head: String
        // Uses the class monitor, separate from LOCK and RING; ev inside it only takes the RING
        // lock, briefly.
        synchronized(CaptureLog::class.java) {
            // 同一时刻 + 同结果 只反馈一次，已处理直接短路。
            if (stamp == lastResultAt && ok == lastResultOk) {
                ev(Log.INFO, "event=capture_done_dup at=$stamp")
                return false
            }
            lastResultAt = stamp
            lastResultOk = ok
            head = if (ok) "抓取完成" else "抓取失败"
        }
        // For example, ok with keys = 12 and no groups gives "已抓取 12 项配置" with no parenthesised
        // part.
        val body = if (ok) "已抓取 $keys 项配置" +
            (if (groups.isNullOrEmpty()) "" else "（${prettyGroups(groups)}）")
        else "抓取失败：" + (if (reason.isNullOrEmpty()) "未知原因" else reason)
        ev(
            if (ok) Log.INFO else Log.WARN,
            "event=capture_done ok=" + ok + " keys=" + keys +
                " groups=" + (groups ?: "") + " ms=" + costMs.coerceAtLeast(0) +
                (if (ok) "" else " reason=" + reason),
        )
        // 取不到 applicationContext 时不继续，但留痕，方便排查"为什么没反馈"。
        val c = try {
            ctx?.applicationContext
        } catch (t: Throwable) {
            ev(Log.WARN, "event=capture_feedback_ctx_fail err=$t")
            null
        } ?: return false
        // Toast 用的单行文本：成功时为 标题 · 正文。
        val line = if (ok) "$head · $body" else body
        // 在前台：优先 Toast，成功即返回。
        if (foreground && toastNow(c, line)) return true
        // 在后台或 Toast 失败：发系统通知，通知不可用才回落 Toast 兜底。
        val posted = postResult(c, head, body)
        if (!posted) toastNow(c, line)
        return false
    }

    /**
     * Commas become " / " and three known prefixes are swapped for labels; any other text passes
     * through unchanged.
     */
    private fun prettyGroups(groups: String): String {
        return try {
            groups.replace(",", " / ")
                .replace("amap:", "高德 ")
                .replace("baidu:", "百度 ")
                .replace("tmap:", "腾讯 ")
        } catch (t: Throwable) { ev(Log.WARN, "event=capture_groups_fail err=$t"); groups }
    }

    private fun toastNow(c: Context, text: String): Boolean {
        return try {
            // On a thread without a Looper, makeText throws; that is caught and reported as false,
            // so the caller falls back.
            Toast.makeText(c, text, Toast.LENGTH_LONG).show()
            true
        } catch (t: Throwable) { ev(Log.WARN, "event=capture_toast_fail err=$t"); false }
    }

    private fun postResult(c: Context, head: String, body: String): Boolean {
        return try {
            // A missing or non-NotificationManager service ends here with false, and the caller
            // then toasts.
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: run { ev(Log.WARN, "event=capture_notify_skip reason=no_manager"); return false }
            // 13+ 需显式通知权限；未授予直接放弃（调用方会回落 Toast），不抛。
            if (Build.VERSION.SDK_INT >= 33 &&
                c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) { ev(Log.WARN, "event=capture_notify_skip reason=no_permission"); return false }

            // 渠道可幂等重建：同 ID 再 create 为 no-op（不覆盖用户已调音量/铃声）。
            val ch = NotificationChannel(
                CHANNEL_RESULT, "抓取结果", NotificationManager.IMPORTANCE_DEFAULT,
            )
            ch.description = "抓取官方云端配置完成后在这里提示"
            nm.createNotificationChannel(ch)

            val b = Notification.Builder(c, CHANNEL_RESULT)
            // 点通知拉回本应用界面。取不到启动意图则不挂，不影响通知本身。
            val pi = try {
                val launch = c.packageManager.getLaunchIntentForPackage(c.packageName)
                // The request code is reused and FLAG_UPDATE_CURRENT updates the existing
                // PendingIntent; FLAG_IMMUTABLE is required on recent targets.
                if (launch != null) PendingIntent.getActivity(
                    c, NOTIFY_RESULT, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ) else null
            } catch (t: Throwable) { ev(Log.WARN, "event=capture_notify_intent_fail err=$t"); null }

            b.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(head)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
            // Without a launch intent the notification still posts, it just opens nothing when
            // tapped.
            if (pi != null) b.setContentIntent(pi)

            // 固定同 ID：连续两次结果原地覆盖，不在抽屉堆两条。
            nm.notify(NOTIFY_RESULT, b.build())
            ev(Log.INFO, "event=capture_notify_ok channel=$CHANNEL_RESULT")
            true
        } catch (t: Throwable) { ev(Log.WARN, "event=capture_notify_fail err=$t"); false }
    }

    /**
     * Lazily creates one main-looper Handler shared by all posts, so sample ticks run on the main
     * thread.
     */
    internal object HandlerHolder {
        @Volatile private var h: Handler? = null
        fun post(r: Runnable, delayMs: Long) {
            try {
                val hh = h ?: Handler(Looper.getMainLooper()).also { h = it }
                hh.postDelayed(r, delayMs)
            } catch (_: Throwable) {
                // If posting fails, a one-off thread sleeps the delay, negatives clamped to 0, and
                // then runs the task itself.
                try { Thread({ try { Thread.sleep(Math.max(0, delayMs)) } catch (_: Throwable) {}; r.run() }, "nk-capture").start() } catch (_: Throwable) {}
            }
        }
    }

    private fun startLive(ctx: Context?) {
        try {
            appCtx = ctx?.applicationContext
            // Reset and header are written under LOCK so no note line can enter BODY before the
            // header.
            synchronized(LOCK) {
                BODY.setLength(0)
                lines = 0
                startAt = System.currentTimeMillis()
                endAt = startAt + DURATION_MS
                cfgStart = cfgSnapshot()
                prefsStart = prefsSnapshot(ctx)
                liveName = "nk_capture_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(startAt)) + ".txt"
                workFile = workFile(ctx, liveName)
                append("===== Mapadkiller 抓包：后 10 分钟 =====")
                append("file=" + liveName)
                append("window=从现在开始 10 分钟 start=" + ts(startAt) + " end=" + ts(endAt))
                append("device=" + Build.MANUFACTURER + " " + Build.MODEL + " android=" + Build.VERSION.RELEASE
                    + " sdk=" + Build.VERSION.SDK_INT)
                append("pkg=" + (ctx?.packageName ?: "?") + " module=" + moduleVersion())
                append("cfg_at_start:")
                for ((k, v) in cfgStart!!) append("  $k=$v")
                append("shared_prefs_at_start: " + prefsStart!!.size + " 个 xml（变化在结尾 diff）")
                append("")
                append("===== 事件 =====")
                // Set only after the header, so note's live check lets event lines in below it.
                live = true
                // Called while holding LOCK; flush takes LOCK again, which JVM monitors allow from
                // the same thread.
                flush()
            }
            H.log(Log.INFO, TAG_RESULT, "event=capture_start file=" + liveName + " dur_ms=" + DURATION_MS)
            // The first tick is posted with no delay and tagged with this capture's startAt.
            startAt.let { at -> HandlerHolder.post(Runnable { sample(at) }, 0L) }
        } catch (t: Throwable) {
            // Any failure leaves the capture off; BODY may keep a partial header until the next
            // start resets it.
            live = false
            H.log(Log.WARN, TAG_RESULT, "event=capture_start_fail err=$t")
        }
    }

    private fun stopLive(ctx: Context?, reason: String) {
        try {
            val was: Boolean
            synchronized(LOCK) {
                // Reading and clearing live under LOCK lets only one of two concurrent stops,
                // manual or timeout, go on.
                was = live
                live = false
            }
            if (!was) return
            // Snapshots are taken outside LOCK; diffs are against the snapshots from startLive.
            val cfgDiff = diff(cfgStart, cfgSnapshot())
            val prefsDiff = diff(prefsStart, prefsSnapshot(ctx))
            var content = ""
            synchronized(LOCK) {
                append("")
                append("===== 结束 =====")
                append("reason=" + reason + " end=" + ts(System.currentTimeMillis()))
                append("cfg_changed:" + if (cfgDiff.isEmpty()) " (无)" else "")
                if (cfgDiff.isNotEmpty()) for (l in cfgDiff.split("\n")) append("  " + l)
                append("shared_prefs_changed:" + if (prefsDiff.isEmpty()) " (无)" else "")
                if (prefsDiff.isNotEmpty()) for (l in prefsDiff.split("\n")) append("  " + l)
                append("lines=" + lines)
                // Copied under LOCK so publishing runs outside it.
                content = BODY.toString()
            }
            // Queued writer tasks now see live false and skip, so the work file keeps its last
            // flushed copy while the full report goes to publish.
            val path = publish(ctx, liveName, content)
            H.log(Log.INFO, TAG_RESULT, "event=capture_done reason=" + reason + " file=" + liveName + " path=" + path + " lines=" + lines)
            toast("抓包完成：" + path)
        } catch (t: Throwable) {
            H.log(Log.WARN, TAG_RESULT, "event=capture_done_fail err=$t")
        }
    }

    /** One tick of the capture that began at [at]; a tick left over from an earlier capture stops. */
    internal fun sample(at: Long) {
        try {
            // If capture A starting at 1000 is stopped and capture B starts at 9000, A's pending
            // tick with at = 1000 returns without reposting.
            if (!live || at != startAt) return
            H.log(Log.INFO, TAG_RESULT, "event=capture_sample " + AmapCruise.diag())
            flush()
            // The end is checked after flushing, and ticks are five seconds apart, so the stop can
            // come up to about five seconds after endAt.
            if (System.currentTimeMillis() >= endAt) {
                stopLive(appCtx, "timeout")
                return
            }
            HandlerHolder.post(Runnable { sample(at) }, SAMPLE_MS)
        } catch (t: Throwable) { H.log(Log.WARN, TAG_RESULT, "event=capture_sample_fail err=$t") }
    }

    // 落盘逐层兜底：公共 Download（MediaStore，10+）→ /sdcard/Download 直写 →
    // App 外部私有目录 → App 内部目录。任一层成功即返回可读路径；全失败返回 null。
    fun publish(ctx: Context?, name: String, text: String): String? {
        // Encoded once and reused by every fallback.
        val data = text.toByteArray(Charset.forName("UTF-8"))
        if (Build.VERSION.SDK_INT >= 29 && ctx != null) {
            try {
                val v = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    // The path returned below is built from name, not read back from the inserted
                    // row.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Mapadkiller")
                }
                val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v)
                if (uri != null) {
                    val os = ctx.contentResolver.openOutputStream(uri)
                    if (os != null) {
                        // use closes the stream even when the write throws.
                        os.use { it.write(data) }
                        return "内部存储/Download/Mapadkiller/" + name
                    }
                }
            } catch (t: Throwable) { Log.w(TAG_RESULT, "event=capture_publish_mediastore_fail err=$t") }
        }
        try {
            val f = File("/sdcard/Download/Mapadkiller", name)
            // A failure here, for example under scoped storage, falls through to the app
            // directories.
            if (write(f, data)) return "内部存储/Download/Mapadkiller/" + name
        } catch (_: Throwable) {}
        try {
            val d = ctx?.getExternalFilesDir(null)?.let { File(it, "WelneNix") }
            if (d != null) {
                val f = File(d, name)
                if (write(f, data)) return f.absolutePath
            }
        } catch (_: Throwable) {}
        try {
            // A null ctx throws on !! and is caught, so the result is null.
            val d = File(ctx!!.filesDir, "capture")
            val f = File(d, name)
            if (write(f, data)) return f.absolutePath
        } catch (_: Throwable) {}
        return null
    }

    /**
     * Picks the live capture's file: app external dir first, then internal, creating the directory
     * now; null disables flushing.
     */
    private fun workFile(ctx: Context?, name: String): File? {
        try {
            val d = ctx?.getExternalFilesDir(null)?.let { File(it, "WelneNix") }
            if (d != null && (d.isDirectory || d.mkdirs())) return File(d, name)
        } catch (_: Throwable) {}
        try {
            val d = File(ctx!!.filesDir, "capture")
            if (d.isDirectory || d.mkdirs()) return File(d, name)
        } catch (_: Throwable) {}
        return null
    }

    /**
     * Opens in truncate mode, so each call replaces the whole file with data, and a flush leaves
     * exactly one BODY snapshot on disk.
     */
    internal fun write(f: File, data: ByteArray): Boolean {
        var o: FileOutputStream? = null
        return try {
            val p = f.parentFile
            // Fails fast when the parent directory is missing and cannot be created.
            if (p != null && !p.isDirectory && !p.mkdirs()) return false
            val out = FileOutputStream(f, false)
            o = out
            out.write(data)
            out.flush()
            true
        } catch (t: Throwable) {
            Log.w(TAG_RESULT, "event=capture_write_fail err=$t")
            false
        } finally {
            // Closed in finally so a failed write does not leak the descriptor.
            try { o?.close() } catch (_: Throwable) {}
        }
    }

    /**
     * Callers hold LOCK; lines counts every line, header and blank lines included.
     */
    private fun append(s: String) {
        BODY.append(s).append('\n')
        lines++
    }

    private fun flush() {
        var f: File?
        var text: String?
        synchronized(LOCK) {
            // return here leaves flush entirely, so nothing is queued without a work file.
            f = workFile ?: return
            lastFlush = System.currentTimeMillis()
            // BODY 在 LOCK 内快照，后台线程只写快照，避免与 append 并发读写 BODY
            text = try { BODY.toString() } catch (_: Throwable) { return }
        }
        val target = f ?: return
        val body = text ?: return
        try {
            WRITER.execute {
                // Checked again when the task runs: a stopped capture or a replaced workFile means
                // the snapshot is stale and is not written.
                if (live && target === workFile) {
                    try { write(target, body.toByteArray(Charset.forName("UTF-8"))) } catch (_: Throwable) {}
                }
            }
        } catch (_: Throwable) {}
    }

    private fun ringCopy(): ArrayDeque<String> = synchronized(RING) { ArrayDeque(RING) }

    private fun moduleVersion(): String = "2.3.8"

    private fun toast(text: String) {
        try {
            val c = appCtx ?: run { Log.i(TAG_RESULT, "event=capture_toast text=$text"); return }
            Toast.makeText(c, text, Toast.LENGTH_LONG).show()
        } catch (_: Throwable) {}
    }

    /**
     * Sorted by key so reports and diffs print in a stable order; keys with the tool_ prefix are
     * left out and values are stringified.
     */
    private fun cfgSnapshot(): Map<String, String> {
        val m = TreeMap<String, String>()
        try {
            for ((k, v) in Config.snapshot()) {
                if (k.startsWith("tool_id_")) continue
                if (k.startsWith("tool_")) continue
                m[k] = v.toString()
            }
        } catch (_: Throwable) {}
        return m
    }

    /**
     * Maps each shared_prefs XML name to "sizeB@lastModifiedMillis", such as "512B@" plus the
     * millis; a null ctx or unreadable dir gives an empty map.
     */
    private fun prefsSnapshot(ctx: Context?): Map<String, String> {
        val m = TreeMap<String, String>()
        try {
            val dir = if (ctx == null) null else File(ctx.applicationInfo.dataDir, "shared_prefs")
            val fs = dir?.listFiles() ?: return m
            for (f in fs) {
                if (f != null && f.name.endsWith(".xml")) m[f.name] = f.length().toString() + "B@" + f.lastModified()
            }
        } catch (_: Throwable) {}
        return m
    }

    /**
     * With a = {x=1, y=2} and b = {y=3, z=4}, keys are x, y, z, giving x deleted with old value 1,
     * y changed from 2 to 3, and z added as 4; no changes give an empty string.
     */
    private fun diff(a0: Map<String, String>?, b0: Map<String, String>?): String {
        val s = StringBuilder()
        try {
            val a = a0 ?: TreeMap()
            val b = b0 ?: TreeMap()
            val keys = TreeMap<String, String>(a)
            // Only the key set matters; values in keys are unused, and a null map counts as empty.
            for (k in b.keys) keys[k] = ""
            for (k in keys.keys) {
                val old = a[k]
                val now = b[k]
                if (old == null && now != null) {
                    s.append(k).append(": (新增) ").append(now).append('\n')
                } else if (old != null && now == null) {
                    s.append(k).append(": (删除) 原 ").append(old).append('\n')
                } else if (old != null && old != now) {
                    s.append(k).append(": ").append(old).append(" -> ").append(now).append('\n')
                }
            }
        } catch (_: Throwable) {}
        return s.toString().trim()
    }

    /**
     * Turns "millis|MM-dd HH:mm:ss|I|Tag|msg" into "[MM-dd HH:mm:ss] I Tag: msg"; pipes inside the
     * message survive because the last field takes the rest, and a malformed record is returned
     * unchanged.
     */
    private fun pretty(rec: String): String {
        return try {
            val a = rec.indexOf('|')
            val b = rec.indexOf('|', a + 1)
            val c = rec.indexOf('|', b + 1)
            val d = rec.indexOf('|', c + 1)
            "[" + rec.substring(a + 1, b) + "] " + rec.substring(b + 1, c) + " " + rec.substring(c + 1, d) + ": " + rec.substring(d + 1)
        } catch (_: Throwable) { rec }
    }

    private fun prio(p: Int): String = when (p) {
        // Any other priority, including Log.ASSERT, prints as "A".
        Log.VERBOSE -> "V"; Log.DEBUG -> "D"; Log.INFO -> "I"; Log.WARN -> "W"; Log.ERROR -> "E"; else -> "A"
    }

    /**
     * Local time without year or millis; a new formatter per call because SimpleDateFormat is not
     * thread-safe.
     */
    private fun ts(ms: Long): String = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date(ms))
}
