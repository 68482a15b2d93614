/*
 * Drives AppRepository's geofence add and remove under Robolectric. PlayServicesHost records the
 * geofences registered per request id, and results collects each success marker or failure message
 * in the order they arrive.
 */
package app.geofence

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import gmshost.PlayServicesHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.comcenter.unified.R
import se.zalvanix.unified.AppApplication

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    private val app get() = RuntimeEnvironment.getApplication() as AppApplication
    private val repository get() = app.repository
    private val host get() = PlayServicesHost.of(app)
    private val results = mutableListOf<String>()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    private fun add(reminder: Reminder) {
        repository.addGeofence(reminder, { results += "added" }, { results += it })
        // Runs the queued main-thread callbacks so the success or failure is recorded before the
        // test checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun addRegistersAnEnterExitCircleAndStoresItRemoveUndoesBoth() {
        val office = Reminder("17", LatLng(59.33, 18.06), 150.0)
        add(office)
        val fence = host.geofences.getValue("17")
        // A transition type of 3 is GEOFENCE_TRANSITION_ENTER (1) plus GEOFENCE_TRANSITION_EXIT
        // (2); all four values are doubles so they compare in one list.
        assertEquals(listOf(59.33, 18.06, 150.0, 3.0), listOf(fence.latitude, fence.longitude, fence.radius.toDouble(), fence.transitionTypes.toDouble()))
        assertEquals(listOf(office.id), repository.geofences.map { it.id })
        assertEquals(150.0, repository.findGeofence("17")!!.radius)

        repository.removeGeofence(office, { results += "removed" }, { results += it })
        shadowOf(Looper.getMainLooper()).idle()
        // Each callback fired once, add before remove.
        assertEquals(listOf("added", "removed"), results)
        assertTrue(host.geofences.isEmpty())
        assertEquals(emptyList<Reminder>(), repository.geofences)
        assertNull(repository.findGeofence("17"))
    }

    @Test
    fun failedRegistrationReportsTheMappedMessageAndStoresNothing() {
        // With location turned off, registration fails, and the failure reaches the callback as
        // the text of geofence_not_available.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        add(Reminder("17", LatLng(59.33, 18.06), 150.0))
        assertEquals(listOf(app.getString(R.string.geofence_not_available)), results)
        assertEquals(emptyList<Reminder>(), repository.geofences)
    }

    @Test
    fun reminderWithoutCoordinatesOrRadiusRegistersNothing() {
        // With coordinates or radius missing, neither callback runs and nothing is registered.
        add(Reminder("17", null, 150.0))
        add(Reminder("18", LatLng(59.33, 18.06), null))
        assertEquals(emptyList<String>(), results)
        assertTrue(host.geofences.isEmpty())
    }
}
