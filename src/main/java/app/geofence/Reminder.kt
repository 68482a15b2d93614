package app.geofence

import com.google.android.gms.maps.model.LatLng

/**
 * A stored geofence: its id (also the request id and the PBX profile it activates), its centre and
 * its radius in metres. Stored as JSON under GEOFENCES.
 */
data class Reminder(val id: String, val latLng: LatLng?, val radius: Double?)
