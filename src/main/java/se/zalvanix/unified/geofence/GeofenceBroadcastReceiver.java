/*
 * Hands every intent it receives, whatever its action, to
 * GeofenceTransitionsJobIntentService.enqueueWork, so the geofence transition work runs in that
 * job service instead of in onReceive.
 */
package se.zalvanix.unified.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        GeofenceTransitionsJobIntentService.companion.enqueueWork(
                context,
                intent);
    }

}
