// Stand-in for Google Play services, the on-device host that play-services-location talks to (not
// present under Robolectric). One host per application: it keeps the registered geofences and
// location update requests, connects GoogleApiClients, and delivers geofence events to the
// registered PendingIntent the way the host does. Reached through the shadows in this package.
package gmshost;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public final class PlayServicesHost {
    private static final int MAX_GEOFENCES = 100;
    private static final Map<Context, PlayServicesHost> HOSTS = new WeakHashMap<>();

    private final Context context;
    /** Registered geofences by request id, and the PendingIntent each one reports to. */
    public final Map<String, Geofence> geofences = new LinkedHashMap<>();
    public final Map<String, PendingIntent> geofenceIntents = new LinkedHashMap<>();
    /** Active location update requests by callback. */
    public final Map<LocationCallback, LocationRequest> locationUpdates = new LinkedHashMap<>();
    public final GeofencingClient geofencingClient = new HostGeofencingClient();
    public final FusedLocationProviderClient fusedClient;

    private PlayServicesHost(Context context) {
        this.context = context;
        // Only two calls are served: requestLocationUpdates with a LocationCallback as its second
        // argument, and removeLocationUpdates with a LocationCallback. Any other method, such as
        // the PendingIntent forms, throws UnsupportedOperationException. Unlike the real client,
        // no location result is ever delivered to a registered callback.
        fusedClient = (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                        locationUpdates.put((LocationCallback) args[1], (LocationRequest) args[0]);
                        return Tasks.forResult(null);
                    } else if (method.getName().equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                        locationUpdates.remove(args[0]);
                        return Tasks.forResult(null);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    public static synchronized PlayServicesHost of(Context context) {
        Context app = context.getApplicationContext();
        PlayServicesHost host = HOSTS.get(app);
        if (host == null) {
            host = new PlayServicesHost(app);
            HOSTS.put(app, host);
        }
        return host;
    }

    /** Sends a geofence transition for the given registered geofences to their PendingIntent. */
    public void deliverTransition(int transition, String... requestIds) throws PendingIntent.CanceledException {
        ArrayList<byte[]> list = new ArrayList<>();
        for (String id : requestIds) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofences.get(id)).writeToParcel(parcel, 0);
            list.add(parcel.marshall());
            parcel.recycle();
        }
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
        geofenceIntents.get(requestIds[0]).send(context, 0, event);
    }

    /** Sends a geofencing error (e.g. location turned off) to every registered PendingIntent. */
    public void deliverError(int errorCode) throws PendingIntent.CanceledException {
        for (PendingIntent intent : new LinkedHashSet<>(geofenceIntents.values())) {
            intent.send(context, 0, new Intent().putExtra("gms_error_code", errorCode));
        }
    }

    private final class HostGeofencingClient implements GeofencingClient {
        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            // Unlike Play services, no location permission is checked here. Only the location
            // setting and the 100-geofence total can make the request fail.
            LocationManager locationManager = context.getSystemService(LocationManager.class);
            if (!locationManager.isLocationEnabled()) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
            }
            if (geofences.size() + request.getGeofences().size() > MAX_GEOFENCES) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)));
            }
            // Registering never fires the request's initial trigger, even for a device already
            // inside. Events come only from deliverTransition or deliverError.
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
                geofenceIntents.put(geofence.getRequestId(), intent);
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> requestIds) {
            for (String id : requestIds) {
                geofences.remove(id);
                geofenceIntents.remove(id);
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent intent) {
            List<String> ids = new ArrayList<>();
            geofenceIntents.forEach((id, registered) -> {
                if (registered.equals(intent)) {
                    ids.add(id);
                }
            });
            return removeGeofences(ids);
        }

        @Override
        public com.google.android.gms.common.api.internal.ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            throw new UnsupportedOperationException("getApiKey");
        }
    }

    /** A client that connects at once and calls back onConnected on the main looper. */
    static final class HostApiClient extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private final List<OnConnectionFailedListener> failedListeners;
        private boolean connected;

        HostApiClient(List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
            this.callbacks = callbacks;
            this.failedListeners = failedListeners;
        }

        @Override
        public void connect() {
            connected = true;
            // Connecting always succeeds here. The failedListeners are stored but never called.
            // isConnecting stays false even before the posted onConnected runs, unlike a real
            // client that is still connecting.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    if (connected) {
                        callback.onConnected((Bundle) null);
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public ConnectionResult blockingConnect() {
            connected = true;
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            throw new UnsupportedOperationException("getConnectionResult");
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            // True for any Api once connected, even one never added through the builder, unlike
            // the real client.
            return connected;
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            throw new UnsupportedOperationException("clearDefaultAccountAndReconnect");
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callback) {
            return callbacks.contains(callback);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.remove(listener);
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return failedListeners.contains(listener);
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }
    }
}
