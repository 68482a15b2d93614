/*
 * On the boot-completed broadcast, and only with background location permission, queues the job
 * that re-adds geofences and starts LocationBackgroundService with its start action, which
 * onStartCommand uses to connect and begin updates.
 */
package se.zalvanix.unified.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.network.AndroidUtilsKt;

import kotlin.jvm.internal.Intrinsics;

public final class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        if (Intrinsics.areEqual(action, Intent.ACTION_BOOT_COMPLETED) && AndroidUtilsKt.hasBackgroundLocationPermission(context)) {
            GeofenceAddAllJobIntentService.companion.enqueueWork(context, intent);

            Intent notificationIntent = new Intent(context, LocationBackgroundService.class);
            notificationIntent.setAction("ACTION.STARTFOREGROUND_ACTION");
            // From API 26 a background start must use startForegroundService, which obliges the
            // service to call startForeground soon after; LocationBackgroundService.onCreate does
            // so on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(notificationIntent);
            } else {
                context.startService(notificationIntent);
            }
        }
    }
}
