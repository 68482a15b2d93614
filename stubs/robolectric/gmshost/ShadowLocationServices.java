// Stand-in for Google Play services (the on-device host): a Robolectric shadow of
// play-services-location's LocationServices whose clients are the in-memory PlayServicesHost ones.
package gmshost;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return PlayServicesHost.of(context).geofencingClient;
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return PlayServicesHost.of(context).fusedClient;
    }
}
