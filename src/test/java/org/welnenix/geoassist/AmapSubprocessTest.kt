/*
 * Checks what AmapSubprocess.install hooks in the location process. Two service classes declared
 * here play a push shell and a periodic job, and setUp registers both under the host package with
 * the package manager, the job one carrying BIND_JOB_SERVICE. setUp also clears the remote store
 * and hooks, so each test starts from defaults. install writes the given booleans, invalidates
 * Config so they are read fresh, and then installs for PROC_LOCATION. Results are read through
 * LocalFramework: calls that pass the hooks, hook counts per method, and the set of hooked
 * methods.
 */
package org.welnenix.geoassist

import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.IBinder
import io.github.libxposed.api.XposedModule
import io.github.libxposed.standin.LocalFramework
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The push shell the panel names, as the host would declare it. */
class ChannelService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * START_STICKY is what the unhooked method answers; the test expects the hook to turn it into
     * START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
}

class SyncJob : JobService() {
    var ran = false
    /**
     * ran shows whether the real body executed.
     */
    override fun onStartJob(params: JobParameters?): Boolean { ran = true; return true }
    override fun onStopJob(params: JobParameters?): Boolean = false
}

/** The :locationservice blocks: master gate, the push shell and the periodic jobs found among the declared services. */
@RunWith(RobolectricTestRunner::class)
class AmapSubprocessTest {

    private val onStart = ChannelService::class.java.getDeclaredMethod("onStartCommand", Intent::class.java, Int::class.java, Int::class.java)
    private val onJob = SyncJob::class.java.getDeclaredMethod("onStartJob", JobParameters::class.java)

    @Before
    fun setUp() {
        HostInfo.framework = "LSPosed"
        H.module = object : XposedModule() {}
        LocalFramework.reset()
        LocalFramework.store("nk_amap_prefs").edit().clear().commit()
        Config.invalidate()
        // SyncJob carries the job-service permission and ChannelService none, which is the
        // difference between the two declared entries.
        val services = listOf(ChannelService::class.java.name to null, SyncJob::class.java.name to "android.permission.BIND_JOB_SERVICE")
            .map { (n, perm) -> ServiceInfo().apply { name = n; packageName = "com.autonavi.minimap"; permission = perm } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
            PackageInfo().apply { packageName = "com.autonavi.minimap"; this.services = services.toTypedArray() })
    }

    @After
    fun tearDown() {
        H.module = null
    }

    private fun install(vararg stored: Pair<String, Boolean>) {
        val e = LocalFramework.store("nk_amap_prefs").edit()
        for ((k, v) in stored) e.putBoolean(k, v)
        e.commit()
        Config.invalidate()
        AmapSubprocess.install(javaClass.classLoader!!, AmapSubprocess.PROC_LOCATION)
    }

    @Test
    fun locationProcessIdlesThePushShellAndSkipsJobs() {
        assertTrue(AmapSubprocess.handles(AmapSubprocess.PROC_LOCATION))
        assertFalse(AmapSubprocess.handles("com.autonavi.minimap"))
        install("push_kill_off" to true)
        val svc = Robolectric.setupService(ChannelService::class.java)
        // With push_kill_off on, the shell answers START_NOT_STICKY and stops itself.
        assertEquals(Service.START_NOT_STICKY, LocalFramework.call(onStart, svc, Intent(), 0, 1))
        assertTrue(shadowOf(svc).isStoppedBySelf)
        val job = SyncJob()
        // The hooked onStartJob answers false, and the real body never runs.
        assertEquals(false, LocalFramework.call(onJob, job, null))
        assertFalse(job.ran)
    }

    @Test
    fun switchesOffLeaveTheServicesAlone() {
        // push_kill_off defaults to off ("默认开启"): the shell keeps running; subproc_job_off stored off.
        install("subproc_job_off" to false)
        // With no hook on either method, the host code runs unchanged.
        assertEquals(0, LocalFramework.hookCount(onStart))
        assertEquals(0, LocalFramework.hookCount(onJob))
        LocalFramework.reset()
        // With subproc_off stored false, no method is hooked at all, even with push_kill_off set
        // to true.
        install("subproc_off" to false, "push_kill_off" to true)
        assertTrue(LocalFramework.hooked().isEmpty())
    }
}
