/*
 * Runs as queued background work: each job takes the repository from the application, reads the
 * stored reminders and asks for each one to be added again. Success is ignored, and a failure only
 * logs the reminder id and message, so one failing geofence does not stop the loop over the rest.
 * The intent's contents are not read.
 */
package se.zalvanix.unified.geofence;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.geofence.AppRepository;
import app.geofence.Reminder;

import kotlin.Unit;
import se.zalvanix.unified.AppApplication;

/**
 * Registers every stored geofence with the geofencing client again, e.g. after boot, when the
 * system has forgotten them.
 */
public final class GeofenceAddAllJobIntentService extends JobIntentService {
    public static final Companion companion = new Companion();
    /**
     * JobIntentService requires one fixed job id per service class across all enqueueWork calls.
     */
    private static final int JOB_ID = 0x007;
    private final String tag = "[ANDROIDGEOFENCE]";

    @Override
    protected void onHandleWork(Intent intent) {
        AppRepository repository = ((AppApplication) getApplication()).getRepository();
        for (Reminder reminder : repository.getGeofences()) {
            // The lambdas return Unit.INSTANCE because the repository takes Kotlin function types.
            repository.addGeofence(reminder, () -> Unit.INSTANCE, message -> {
                Log.e(tag, "addGeofence " + reminder.getId() + ": " + message);
                return Unit.INSTANCE;
            });
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final void enqueueWork(Context context, Intent intent) {
            JobIntentService.enqueueWork(context, GeofenceAddAllJobIntentService.class, JOB_ID, intent);
        }
    }
}
