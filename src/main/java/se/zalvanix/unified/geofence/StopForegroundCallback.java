/*
 * Clears LocationBackgroundService's shared updatesActive flag when updates are removed for the
 * stop action, so a later start registers again; invoke casts to Void and returns Unit.
 */
package se.zalvanix.unified.geofence;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class StopForegroundCallback extends Lambda implements Function1 {
    public static final StopForegroundCallback INSTANCE = new StopForegroundCallback();

    StopForegroundCallback() {
        super(1);
    }

    public final void onResult(Void it) {
        LocationBackgroundService.companion.setUpdatesActive(false);
    }


    @Override
    public Object invoke(Object result) {
        this.onResult((Void) result);
        return Unit.INSTANCE;
    }
}
