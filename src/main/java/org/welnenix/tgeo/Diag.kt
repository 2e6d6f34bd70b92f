/*
 * Collects per-key counts and text notes, then sends them as one summary line through Report.send.
 * Bursts of changes are batched into a single report. A change that alters a value marks the state
 * dirty and schedules emit() on one daemon thread, unless an emit is already pending. All shared
 * state is guarded by LOCK.
 */
package org.welnenix.tgeo

import android.os.SystemClock
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object Diag {
    private val LOCK = Any()
    private val COUNTS = LinkedHashMap<String, IntArray>()
    private val NOTES = LinkedHashMap<String, String>()
    private val WORKER: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "NKTGeo-report").apply { isDaemon = true }
    }
    private var pending = false
    private var dirty = false
    private var lastAt = 0L

    @JvmStatic fun count(key: String, total: Int, hidden: Int) {
        // Stores total and hidden in the key's array; only an actual change marks the state dirty.
        synchronized(LOCK) { COUNTS[key].let { if (it == null || it[0] != total || it[1] != hidden) { if (it == null) COUNTS[key] = intArrayOf(total, hidden) else run { it[0] = total; it[1] = hidden }; changedLocked() } } }
    }

    @JvmStatic fun note(key: String, value: String?) {
        if (value == null) return
        synchronized(LOCK) { if (NOTES[key] != value) { NOTES[key] = value; changedLocked() } }
    }

    @JvmStatic fun hit(key: String) {
        // Records (1, 0) only the first time a key is seen; later hits, or keys already set by
        // count(), change nothing.
        synchronized(LOCK) { if (!COUNTS.containsKey(key)) { COUNTS[key] = intArrayOf(1, 0); changedLocked() } }
    }

    private fun changedLocked() {
        dirty = true
        if (pending) return
        pending = true
        // Keeps reports at least 1600 ms apart, with a 400 ms minimum delay. For example, a report
        // sent 500 ms ago gives a delay of 1100 ms; one sent 1300 ms ago gives 400 ms.
        val delay = maxOf(400L, 1600L - (SystemClock.elapsedRealtime() - lastAt))
        WORKER.schedule({ emit() }, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * Schedules a report only if something changed and no emit is already pending.
     */
    @JvmStatic fun flush() { synchronized(LOCK) { if (dirty) changedLocked() } }

    private fun emit() {
        val d = synchronized(LOCK) {
            pending = false
            // synchronized is inline, so this return leaves emit() itself without sending
            // anything.
            if (!dirty) return
            dirty = false
            val b = StringBuilder(256)
            // Produces "key total/hidden" for counts and "key=value" for notes, each joined by " |
            // " in insertion order; the send happens outside the lock.
            for ((k, v) in COUNTS) { if (b.isNotEmpty()) b.append(" | ")
                b.append(k).append(' ').append(v[0]).append('/').append(v[1]) }
            for ((k, v) in NOTES) { if (b.isNotEmpty()) b.append(" | "); b.append(k).append('=').append(v) }
            val out = b.toString()
            lastAt = SystemClock.elapsedRealtime(); out
        }
        if (d.isNotEmpty()) Report.send(null, "scan", d, false)
    }
}
