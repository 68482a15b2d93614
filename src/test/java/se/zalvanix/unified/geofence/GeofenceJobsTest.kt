/*
 * Checks the geofence flow from a system broadcast through a queued job to the server. A boot
 * broadcast or a geofence event reaches a receiver, which queues a JobIntentService job on the
 * JobScheduler. The test then runs that job's onHandleWork itself with the same intent.
 * PlayServicesHost holds the geofences the app registers and delivers transitions or errors. The
 * local PbxServer records the requests, the active profile and the uploaded logs. The main looper
 * is idled after each step so posted work finishes before anything is asserted.
 */
package se.zalvanix.unified.geofence

import android.Manifest
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.app.JobIntentService
import app.api.ApiHelper
import app.geofence.Reminder
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.maps.model.LatLng
import gmshost.PlayServicesHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import pbx.PbxServer
import se.zalvanix.unified.AppApplication

@RunWith(RobolectricTestRunner::class)
class GeofenceJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as AppApplication
    private val host get() = PlayServicesHost.of(app)
    private val prefs get() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private var pbx: PbxServer? = null

    @Before
    fun grant() {
        // JobIntentService keeps each service's JobScheduler from the first run in a static map
        ReflectionHelpers.getStaticField<HashMap<*, *>>(JobIntentService::class.java, "sClassWorkEnqueuer").clear()
        // Both location permissions are granted by default; the no-permission test denies
        // background location afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    @After
    fun stopPbx() {
        pbx?.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun pendingJobServices() =
        (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.map { it.service.className }

    private fun store(vararg ids: String) {
        // All reminders share one point and radius, so only the id tells them apart. The empty
        // callbacks ignore success and failure, and idle lets each add complete.
        for (id in ids) app.repository.addGeofence(Reminder(id, LatLng(59.3, 18.0), 100.0), {}, {})
        idle()
    }

    @Test
    fun bootReRegistersStoredGeofencesOnceAndStartsTheLocationService() {
        store("1", "2")
        host.geofences.clear() // the host forgets every geofence on reboot
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        app.sendBroadcast(boot)
        idle()
        // The boot broadcast queues exactly one add-all job and starts the location service in the
        // foreground.
        assertEquals(listOf(GeofenceAddAllJobIntentService::class.java.name), pendingJobServices())
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationBackgroundService::class.java.name, started.component!!.className)
        assertEquals("ACTION.STARTFOREGROUND_ACTION", started.action)

        // The job runs with the boot intent itself. Afterwards the host holds both ids again, and
        // the repository still lists each id once in insertion order, so re-registering adds no
        // duplicates.
        Robolectric.buildService(GeofenceAddAllJobIntentService::class.java).create().get().onHandleWork(boot)
        idle()
        assertEquals(setOf("1", "2"), host.geofences.keys)
        assertEquals(listOf("1", "2"), app.repository.geofences.map { it.id })
    }

    @Test
    fun bootWithoutBackgroundLocationPermissionStartsNothing() {
        // With background location denied, the receiver neither queues a job nor starts a service.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(emptyList<String>(), pendingJobServices())
        assertNull(shadowOf(app).nextStartedService)
    }

    /** The host's event reaches the receiver, which queues the job; the test runs it as the scheduler would. */
    private fun runTransitionJob(deliver: () -> Unit) {
        deliver()
        idle()
        assertEquals(listOf(GeofenceTransitionsJobIntentService::class.java.name), pendingJobServices())
        // The host's event is the last intent broadcast, so it is passed to onHandleWork just as
        // the scheduler would pass the queued intent.
        val event = shadowOf(app).broadcastIntents.last()
        Robolectric.buildService(GeofenceTransitionsJobIntentService::class.java).create().get().onHandleWork(event)
    }

    private fun startPbx() = PbxServer.start().also { server ->
        pbx = server
        server.refreshToken = "refresh-1"
        server.validTokens.add("token-0")
        server.profiles.add("17")
        // ApiHelper keeps a static instance. Nulling it makes the next use build a fresh one
        // instead of reusing one from an earlier test.
        ApiHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The stored token matches the server's valid token and expires an hour (3,600,000 ms)
        // from now. Debug logging is on, and an earlier error log is waiting to be sent.
        prefs.edit().putString("flutter.auth_token_key", "token-0").putString("flutter.refresh_token_key", "refresh-1")
            .putLong("flutter.oauth_token_expires_at", System.currentTimeMillis() + 3_600_000)
            .putBoolean("flutter.geofence_debug_logging", true).putString("flutter.geofence_android_error_log", "old error")
            .commit()
    }

    @Test
    fun enteringActivatesTheProfileLeavingResetsItThenErrorLogsAreSent() {
        val server = startPbx()
        store("17")
        runTransitionJob { host.deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "17") }
        // Entering geofence 17 sets profile 17 as an override; exiting sets profile 0 with the
        // same kind.
        assertEquals("17/override", server.activeProfile)
        runTransitionJob { host.deliverTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "17") }
        assertEquals("0/override", server.activeProfile)
        // The log upload can finish after the job returns, so the test polls for up to five
        // seconds in 50 ms steps before checking that the stored error was sent.
        val deadline = System.currentTimeMillis() + 5_000
        while (server.logs.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("old error", server.logs.first())
    }

    @Test
    fun eventWithAnErrorChangesNoProfile() {
        val server = startPbx()
        store("17")
        runTransitionJob { host.deliverError(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) }
        // A geofence event carrying an error code makes no request at all, so the active profile
        // stays empty.
        assertTrue(server.requests.isEmpty())
        assertEquals("", server.activeProfile)
    }
}
