/*
 * Maps a geofencing failure to a localized message. The exception overload pulls a status code out
 * of an ApiException, and the code overload picks the string. One shared instance is reached
 * through the companion, since the constructor is private.
 */
package app.geofence

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes
import se.comcenter.unified.R

/**
 * Turns geofencing errors into the user-facing messages of the geofence strings.
 */
class ErrorMapper private constructor() {

    /**
     * An exception that is not an ApiException counts as GeofenceStatusCodes.ERROR, which, like
     * every code other than the three listed below, ends in the unknown-error text.
     */
    fun getErrorMessage(context: Context, e: Exception): String =
        getErrorMessage(context, (e as? ApiException)?.statusCode ?: GeofenceStatusCodes.ERROR)

    fun getErrorMessage(context: Context, errorCode: Int): String = context.getString(
        when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> R.string.geofence_not_available
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> R.string.geofence_too_many_geofences
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> R.string.geofence_too_many_pending_intents
            else -> R.string.geofence_unknown_error
        }
    )

    companion object {
        val instance = ErrorMapper()
    }
}
