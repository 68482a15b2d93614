/*
 * Small platform helpers for the network code. They read the device API level, classify the active
 * network as "WIFI", "CELL" or "ETHERNET", check runtime permissions and look up strings by
 * resource name. Each function is stateless and queries the platform again on every call, so
 * results can change between calls as the network or granted permissions change. Where a platform
 * API differs by version, the function branches on Build.VERSION.SDK_INT. On lower levels it falls
 * back to an older API or to an empty string.
 */
package app.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat
import java.time.LocalDateTime

/**
 * On API 26 and later this returns the text form of LocalDateTime.now(). Below that level
 * java.time is not part of the platform, so the result is an empty string.
 */
fun currentDateTime(): String {
    val localDateTime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        LocalDateTime.now().toString()
    } else {
        ""
    }
    return localDateTime
}

/**
 * Returns "WIFI", "CELL", "ETHERNET", or an empty string when there is no active network, no
 * capabilities for it, or a transport outside these three.
 */
fun Context.getConnectionType(): String {

    var networkType = ""

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkCopy = cm.activeNetwork ?: return ""
        val networkCapabilitiesCopy = cm.getNetworkCapabilities(networkCopy) ?: return ""

        // The branches are tested in order, so a network that reports both Wi-Fi and cellular
        // transports is classified as "WIFI".
        when {
            networkCapabilitiesCopy.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                networkType = "WIFI"
            }

            networkCapabilitiesCopy.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                networkType = "CELL"
            }

            networkCapabilitiesCopy.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                networkType = "ETHERNET"
            }
        }

    } else {

        // Below API 23 activeNetwork does not exist, so the deprecated NetworkInfo type is mapped
        // to the same three labels instead.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        cm.activeNetworkInfo?.let {

            @Suppress("DEPRECATION")
            when (it.type) {
                ConnectivityManager.TYPE_WIFI -> {
                    networkType = "WIFI"
                }
                ConnectivityManager.TYPE_ETHERNET -> {
                    networkType = "ETHERNET"
                }
                ConnectivityManager.TYPE_MOBILE -> {
                    networkType = "CELL"
                }
            }
        }
    }

    return networkType
}

/**
 * Removes every character matched by \s, so "a b\tc\n" becomes "abc". The regex is compiled again
 * on each call.
 */
fun String.removeWhitespace(): String {
    val whiteSpacesRegex = "\\s".toRegex()
    return replace(whiteSpacesRegex, "")
}

/**
 * getIdentifier returns 0 when this package has no string resource with that name. That case
 * yields an empty string instead of reaching getString.
 */
fun getStringResourceByName(context: Context, resName: String): String {
    val resId = context.resources.getIdentifier(resName, "string", context.packageName)
    return if (resId == 0) {
        ""
    } else context.getString(resId)
}

/**
 * True when either fine or coarse location is granted, so approximate-only location access also
 * counts.
 */
fun Context.hasLocationPermission(): Boolean {

    val fineLocationGranted = ContextCompat.checkSelfPermission(
        /* context = */ this,
        /* permission = */ Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    val coarseLocationGranted = ContextCompat.checkSelfPermission(
        /* context = */ this,
        /* permission = */ Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    return fineLocationGranted || coarseLocationGranted
}

/**
 * The rule depends on the API level. From R, either foreground permission plus background location
 * is required. On Q, fine location plus background location is required. Below Q, fine location
 * alone is enough.
 */
fun Context.hasBackgroundLocationPermission(): Boolean {

    return if (isAndroidROrLater()) {

        val foregroundLocationPermissions = ContextCompat.checkSelfPermission(
            /* context = */ this,
            /* permission = */ Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            /* context = */ this,
            /* permission = */ Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val backgroundLocationPermission = ContextCompat.checkSelfPermission(
            /* context = */ this,
            /* permission = */ Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        foregroundLocationPermissions && backgroundLocationPermission

    } else if (isAndroidQOrLater()) {

        // On Q, coarse location alone does not satisfy the foreground part, unlike the R branch
        // above.
        val foregroundLocationPermission = ContextCompat.checkSelfPermission(
            /* context = */ this,
            /* permission = */ Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val backgroundLocationPermission = ContextCompat.checkSelfPermission(
            /* context = */ this,
            /* permission = */ Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        foregroundLocationPermission && backgroundLocationPermission

    } else {

        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}

fun Context.hasRecordAudioPermission(): Boolean {

    return ContextCompat.checkSelfPermission(
        /* context = */ this,
        /* permission = */ Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
}

fun isAndroidQOrLater(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}

fun isAndroidROrLater(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}

/**
 * Matches API 28 only, not later levels.
 */
fun isAndroidPie(): Boolean {
    return Build.VERSION.SDK_INT == Build.VERSION_CODES.P
}

fun alwaysTrue(): Boolean {
    return true
}

fun isMarshmallowOrLater(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}

fun isOreoOrLater(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
