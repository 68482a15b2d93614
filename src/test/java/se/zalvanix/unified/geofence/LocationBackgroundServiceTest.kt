/*
 * Checks how the background location service turns stored settings into the location requests that
 * PlayServicesHost holds. It also checks how the start, restart and stop actions and an outside
 * destroy add and remove those requests. Each request is reduced to priority, interval and fastest
 * interval. The interval setting is in minutes and becomes milliseconds, with the fastest interval
 * half of it, so 5 gives 300,000 and 150,000. The shared active-updates flag is cleared before
 * each test so no state from an earlier service carries over.
 */
package se.zalvanix.unified.geofence

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import gmshost.PlayServicesHost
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
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LocationBackgroundServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each request becomes a list of three Longs, so the expected values compare with plain list
     * equality.
     */
    private val updates get() = PlayServicesHost.of(app).locationUpdates.values.map { listOf(it.priority.toLong(), it.interval, it.fastestInterval) }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        LocationBackgroundService.companion.setUpdatesActive(false)
    }

    private fun settings(priority: String, minutes: String) =
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.geofence_android_priority", priority).putString("flutter.geofence_android_interval", minutes).commit()

    private fun ServiceController<LocationBackgroundService>.command(action: String) =
        withIntent(Intent(action)).startCommand(0, 1).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun startRequestsUpdatesRestartRebuildsThemStopRemovesThem() {
        // Priority matching ignores case: High maps to high accuracy here and low to low power
        // below.
        settings("High", "5")
        val service = Robolectric.buildService(LocationBackgroundService::class.java).create()
        service.command("ACTION.STARTFOREGROUND_ACTION")
        assertEquals(listOf(listOf(LocationRequest.PRIORITY_HIGH_ACCURACY.toLong(), 300_000L, 150_000L)), updates)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Location profiles", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Switches your profile when you arrive or leave", notification.extras.getString(Notification.EXTRA_TEXT))

        settings("low", "1")
        // Restart reads the settings again. One minute gives 60,000 and 30,000, replacing the
        // earlier request rather than adding a second one.
        service.command("ACTION.RESTART_ACTION")
        assertEquals(listOf(listOf(LocationRequest.PRIORITY_LOW_POWER.toLong(), 60_000L, 30_000L)), updates)

        service.command("ACTION.STOPFOREGROUND_ACTION")
        assertEquals(emptyList<Any>(), updates)
        // The stop action removes every request, and the service ends itself instead of being
        // destroyed from outside.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun anOutsideStopEndsTheUpdatesAndTheStickyRestartRequestsThemAgain() {
        settings("High", "5")
        val first = Robolectric.buildService(LocationBackgroundService::class.java).create()
        first.command("ACTION.STARTFOREGROUND_ACTION")
        // The private apiClient is read by reflection so the test can check that destroy
        // disconnects it.
        val client = LocationBackgroundService::class.java.getDeclaredField("apiClient").apply { isAccessible = true }.get(first.get()) as GoogleApiClient
        first.destroy() // stopped from outside, not by the stop intent
        assertEquals(emptyList<Any>(), updates)
        assertFalse(client.isConnected)

        val again = Robolectric.buildService(LocationBackgroundService::class.java).create()
        // With no intent at all, the service still rebuilds its request from the stored settings,
        // giving the same high-accuracy five-minute request as before.
        again.get().onStartCommand(null, Service.START_FLAG_RETRY, 1) // the system restarts the sticky service
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf(LocationRequest.PRIORITY_HIGH_ACCURACY.toLong(), 300_000L, 150_000L)), updates)
    }

    @Test
    fun priorityNoneRequestsNothing() {
        // A priority of none requests nothing, whatever the interval.
        settings("none", "10")
        Robolectric.buildService(LocationBackgroundService::class.java).create().command("ACTION.STARTFOREGROUND_ACTION")
        assertEquals(emptyList<Any>(), updates)
    }
}
