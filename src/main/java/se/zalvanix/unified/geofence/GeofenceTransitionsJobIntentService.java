/*
 * Turns a geofencing broadcast into PBX profile changes. The event is read from the intent: it is
 * dropped when absent, and logged with a mapped message when it carries an error. Otherwise each
 * triggering geofence is looked up by request id in the app's repository. Every stored match gets
 * one profile report, and the error-log upload runs once after the loop.
 */
package se.zalvanix.unified.geofence;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.geofence.AppRepository;
import app.geofence.ErrorMapper;
import app.geofence.Reminder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import se.zalvanix.unified.AppApplication;

/**
 * Handles a geofence transition: entering a stored geofence activates its PBX profile, leaving it
 * resets the profile; then the stored error logs are sent.
 */
public final class GeofenceTransitionsJobIntentService extends JobIntentService {
    public static final Companion companion = new Companion();
    /**
     * Every enqueue of this service passes this one id, as JobIntentService expects of work for
     * the same class.
     */
    private static final int JOB_ID = 0x008;
    private final String tag = "[ANDROIDGEOFENCE]";

    @Override
    protected void onHandleWork(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            Log.e(tag, ErrorMapper.Companion.getInstance().getErrorMessage(this, event.getErrorCode()));
            return;
        }
        AppRepository repository = ((AppApplication) getApplication()).getRepository();
        // Exit and any other transition type give false here, so only an enter counts as entering.
        boolean entering = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            Reminder reminder = repository.findGeofence(geofence.getRequestId());
            if (reminder != null) {
                repository.sendProfileReport(reminder.getId(), entering);
            }
        }
        // This runs even when no geofence matched, but not after either early return above.
        repository.sendErrorLogs();
    }

    public static final class Companion {
        private Companion() {
        }

        public final void enqueueWork(Context context, Intent intent) {
            JobIntentService.enqueueWork(context, GeofenceTransitionsJobIntentService.class, JOB_ID, intent);
        }
    }
}
