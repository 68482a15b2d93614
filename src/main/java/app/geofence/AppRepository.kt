/*
 * Registers and removes circular geofences with Play Services and keeps a copy of the registered
 * reminders as JSON in shared preferences. The stored list changes only inside the client's
 * success listeners, so it follows what the client accepted. The geofences property re-reads and
 * parses that JSON on every access, and add, remove and find all go through it. Every geofence
 * delivers events to one lazily built broadcast PendingIntent. The class also forwards
 * active-profile changes and stored error logs to ApiHelper, using the same preferences.
 */
package app.geofence

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.api.ApiHelper
import app.network.hasBackgroundLocationPermission
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import se.zalvanix.unified.geofence.GeofenceBroadcastReceiver

class AppRepository(private val context: Context) {

    /**
     * This one preferences file holds the geofence JSON and the debug-logging flag, and it is
     * passed to every ApiHelper call.
     */
    private val prefs = context.getSharedPreferences(
        "FlutterSharedPreferences",
        Context.MODE_PRIVATE
    )
    private val gson = Gson()
    private val geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(context)
    /**
     * Built once and reused, so every addGeofences call targets the same PendingIntent; on API 31
     * and up a mutability flag is required, and it must be mutable so the system can add the
     * geofencing event extras.
     */
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The fixed request code and identical intent resolve to the same PendingIntent, and
        // FLAG_UPDATE_CURRENT keeps it rather than making a new one.
        PendingIntent.getBroadcast(context, 0x006, intent, flags)
    }

    /**
     * Returns null unless latitude, longitude and radius are all present; the reminder id becomes
     * the request id that removeGeofence later passes to the client.
     */
    private fun buildGeofence(reminder: Reminder): Geofence? {
        val latitude = reminder.latLng?.latitude
        val longitude = reminder.latLng?.longitude
        val radius = reminder.radius
        if (latitude != null && longitude != null && radius != null) {
            // Transition types enter and exit, never expiring
            return Geofence.Builder()
                .setRequestId(reminder.id)
                .setCircularRegion(latitude, longitude, radius.toFloat())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build()
        }
        return null
    }

    private fun buildRequest(geofence: Geofence): GeofencingRequest {
        // INITIAL_TRIGGER_ENTER fires an enter event right away if the device is already inside
        // the region when it is added.
        return GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(listOf(geofence)).build()
    }

    /**
     * Overwrites the whole stored list rather than merging it with the stored entries.
     */
    private fun saveGeofences(geofence: List<Reminder>) {
        prefs.edit()
            .putString("GEOFENCES", gson.toJson(geofence)).apply()
    }

    @SuppressLint("MissingPermission")
    fun addGeofence(reminder: Reminder, success: () -> Unit, failure: (String) -> Unit) {
        buildGeofence(reminder)?.let { geofence ->
            if (context.hasBackgroundLocationPermission()) {
                geofencingClient.addGeofences(buildRequest(geofence), geofencePendingIntent)
                    .addOnSuccessListener(
                        {
                            // Any stored entry with the same id is dropped first, so re-adding
                            // replaces it: stored [a, b] plus a new b gives [a, new b].
                            saveGeofences(geofences.filterNot { it.id == reminder.id } + reminder)
                            success()
                        }
                    )
                    .addOnFailureListener(
                        { e ->
                            failure(ErrorMapper.instance.getErrorMessage(context, e))
                        }
                    )
            }
        }
    }

    fun findGeofence(id: String?) = geofences.firstOrNull { it.id == id }

    /**
     * A missing key yields an empty list, and so does a stored value that Gson parses to null.
     */
    val geofences: List<Reminder>
        get() {
            if (!prefs.contains("GEOFENCES")) {
                return emptyList()
            }

            val geofenceString = prefs.getString("GEOFENCES", null)
            return gson.fromJson(geofenceString, Array<Reminder>::class.java)?.toList()
                ?: return emptyList()
        }

    fun sendProfileReport(profileId: String, activate: Boolean) {
        // Blank profile ids are ignored; otherwise activate chooses between setting the given
        // profile and resetting the active one.
        if (profileId.isNotBlank()) {
            if (activate) {
                ApiHelper.getOrCreate(
                    context, "api.example",
                    prefs
                ).setUserActiveProfile(profileId)
            } else {
                ApiHelper.getOrCreate(
                    context, "api.example",
                    prefs
                ).resetUserActiveProfile()
            }
        }
    }

    /**
     * The client removes by request id, which is the reminder id set in buildGeofence.
     */
    fun removeGeofence(reminder: Reminder, success: () -> Unit, failure: (String) -> Unit) {
        geofencingClient.removeGeofences(listOf(reminder.id))
            .addOnSuccessListener(
                {
                    val mutableList = geofences.toMutableList()
                    // Only the first stored entry with a matching id is removed; if none matches,
                    // the list is saved unchanged.
                    mutableList.firstOrNull { it.id == reminder.id }?.let {
                        mutableList.remove(it)
                    }
                    saveGeofences(mutableList.toList())
                    success()
                }
            )
            .addOnFailureListener(
                { e ->
                    failure(ErrorMapper.instance.getErrorMessage(context, e))
                }
            )
    }

    fun sendErrorLogs() {
        // Runs on the IO dispatcher in a new scope that nothing keeps or cancels, so this method
        // returns before the logs are sent.
        CoroutineScope(Dispatchers.IO).launch {
            // Logs are posted only when the flag is stored as true; a missing flag counts as
            // false.
            if (prefs.getBoolean("flutter.geofence_debug_logging", false)) {
                ApiHelper.getOrCreate(
                    context, "api.example",
                    prefs
                ).postStoredErrorLogs()
            }
        }
    }
}
