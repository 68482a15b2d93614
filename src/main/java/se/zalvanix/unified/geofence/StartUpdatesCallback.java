/*
 * Sets LocationBackgroundService's shared updatesActive flag when a location-update request
 * succeeds, so later startLocationUpdates calls return early; invoke casts its argument to Void
 * and returns Unit.
 */
package se.zalvanix.unified.geofence;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class StartUpdatesCallback extends Lambda implements Function1 {
    public static final StartUpdatesCallback INSTANCE = new StartUpdatesCallback();

    StartUpdatesCallback () {
        super(1);
    }

    public final void onResult(Void result) {
        LocationBackgroundService.companion.setUpdatesActive(true);
    }


    @Override
    public Object invoke(Object value) {
        this.onResult((Void)value);
        return Unit.INSTANCE;
    }
}
