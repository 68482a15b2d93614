/*
 * Runs a foreground service that keeps fused location updates registered, taking interval and
 * priority from the Flutter shared preferences. onCreate posts the notification, builds the
 * location request and callback, and creates the Google API client; onStartCommand either starts
 * updates directly or connects the client, whose onConnected callback starts them. The static
 * updatesActive flag, shared with the separate callback classes, is set once a request succeeds
 * and cleared when updates are removed and in onDestroy, so startLocationUpdates skips registering
 * while it is set. Restart and stop actions remove updates before re-registering or stopping the
 * service.
 */
package se.zalvanix.unified.geofence;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.network.AndroidUtilsKt;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class LocationBackgroundService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Single holder through which this class and the callback classes read and write the static
     * updatesActive flag.
     */
    public static final Companion companion = new Companion();
    // Set once location updates have been requested successfully.
    private static boolean updatesActive;
    /**
     * Returned from onBind; its class declares no methods, so bound clients get no calls into the
     * service.
     */
    private final LocalBinder binder = new LocalBinder();
    /**
     * Created in onCreate and reused for every request and removal; removeLocationUpdates must get
     * the same instance that requestLocationUpdates registered.
     */
    private LocationCallback locationCallback;
    /**
     * Created lazily by getOrCreateFusedClient and null until startLocationUpdates first reaches
     * that call, so onDestroy and the remove paths skip removal while it is null.
     */
    private FusedLocationProviderClient fusedClient;
    private final String logTag = "[ANDROIDLOCATION]";
    /**
     * Used by startForeground in onCreate to post the notification built by buildNotification.
     */
    private final int notificationId =
            21324354;
    private final String channelId =
            "geofenceChannelId21324354";
    /**
     * Filled from string resources in onCreate before buildNotification reads them; the title also
     * serves as the channel name.
     */
    private String notificationTitle = "";
    private String notificationDesc = "";

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;


    /**
     * Stores the new client in the field so later calls reuse it instead of creating another.
     */
    private final FusedLocationProviderClient createFusedClient() {
        FusedLocationProviderClient fusedClient = LocationServices.getFusedLocationProviderClient(this);
        this.fusedClient = fusedClient;
        return fusedClient;
    }

    /**
     * Replaces the callback field; the callback only logs each batch of locations, printing null
     * when the result or its list is null.
     */
    private final void createLocationCallback() {
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                List<Location> locations = locationResult != null ? locationResult.getLocations() : null;
                Log.i(logTag, "ANDROIDLOCATION onLocationResult: " + (locations != null ? locations.toString() : null));
            }
        };
    }

    /**
     * Reads keys prefixed "flutter." from the FlutterSharedPreferences file and applies them to
     * the single request object, which is created on first use and reused afterwards.
     */
    private final void configureLocationRequest() {
        SharedPreferences sptr = this.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        final String priority = sptr.getString("flutter.geofence_android_priority", "default");
        final String intS = sptr.getString("flutter.geofence_android_interval", "10");
        // Minutes to milliseconds: the default "10" gives 10 * 1000 * 60 = 600000 ms, and the
        // fastest interval set below is half, 300000 ms. A stored value that is not a whole number
        // makes parseLong throw NumberFormatException.
        final long interval = (intS != null ? Long.parseLong(intS) : 10) * 1000 * 60;


        if (this.locationRequest == null) {
            this.locationRequest = new LocationRequest();
        }

        // Keywords match as case-insensitive substrings in the order high, low, none:
        // "HIGH_ACCURACY" gives high accuracy, a value holding both "high" and "low" takes high,
        // and "default" or anything else stays balanced.
        int prio = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        if (StringsKt.contains(priority, "high", true)) {
            prio = LocationRequest.PRIORITY_HIGH_ACCURACY;
        } else if (StringsKt.contains(priority, "low", true)) {
            prio = LocationRequest.PRIORITY_LOW_POWER;
        } else if (StringsKt.contains(priority, "none", true)) {
            // No-power priority makes startLocationUpdates return without registering, so the
            // service stays up but requests nothing.
            prio = LocationRequest.PRIORITY_NO_POWER;
        }
        if (this.locationRequest != null) {
            this.locationRequest.setInterval(interval);
        }
        if (this.locationRequest != null) {
            this.locationRequest.setFastestInterval(interval / 2);
        }
        if (this.locationRequest != null) {
            this.locationRequest.setPriority(prio);
        }
    }


    private final FusedLocationProviderClient getOrCreateFusedClient() {
        FusedLocationProviderClient fusedclient = this.fusedClient;
        return fusedclient == null ? createFusedClient() : fusedclient;
    }


    /**
     * NotificationChannel needs API 26, and onCreate calls this only inside its API 26 and above
     * branches. The channel is created on each call under the same id, with the current title as
     * its user-visible name.
     */
    private final Notification buildNotification() {
        final CharSequence name = notificationTitle;  // The user-visible name of the channel.
        final int importance = NotificationManager.IMPORTANCE_DEFAULT;
        final NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
        final NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        Intrinsics.checkNotNull(notificationManager);
        notificationManager.createNotificationChannel(mChannel);

        // The same channel id ties the notification to the channel just created.
        final Notification.Builder builder = (new Notification.Builder(this.getApplicationContext(), channelId)).setAutoCancel(true);

        if (AndroidUtilsKt.alwaysTrue()) {
            builder.setSmallIcon(android.R.drawable.ic_menu_mylocation);
            builder.setColor(Color.WHITE);
        }

        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationDesc);

        return builder.build();
    }


    @SuppressLint("MissingPermission")
    private final void startLocationUpdates() {
        final GoogleApiClient apic = this.apiClient;
        if (apic != null) {
            if (!AndroidUtilsKt.hasBackgroundLocationPermission(this)) {
                apic.disconnect();
                this.stopForeground(true);
                this.stopSelf();
                return;
            }

            // updatesActive turns true only in the success listener below, so the restart path
            // must clear it before calling here, or this call returns at once.
            if (updatesActive) {
                return;
            }

            LocationRequest lr = this.locationRequest;
            if (lr != null && lr.getPriority() == LocationRequest.PRIORITY_NO_POWER) {
                Log.i(logTag, "ANDROIDGEOFENCE PRIORITY: LocationRequest.PRIORITY_NO_POWER, don't start location update");
                return;
            }

            final FusedLocationProviderClient fusedClient = this.getOrCreateFusedClient();
            if (fusedClient != null) {
                final Task task = fusedClient.requestLocationUpdates(this.locationRequest, this.locationCallback, Looper.myLooper());

                if (task != null) {
                    // On success the shared flag becomes true, which later start calls check.
                    final Function1 callback = StartUpdatesCallback.INSTANCE;
                    task.addOnSuccessListener((value) -> {
                        callback.invoke(value);
                    });
                }
            }
        }
    }


    @Override
    public void onConnected(final Bundle bundle) {
        final boolean isConnected = this.apiClient != null && this.apiClient.isConnected();

        if (isConnected) {
            this.configureLocationRequest();
            this.startLocationUpdates();
        }
    }

    /**
     * Suspension leaves the flag and any registered updates as they are.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Intrinsics.checkNotNullParameter(connectionResult, "p0");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(this.logTag, "LocationBackgroundService onBind");
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationTitle = AndroidUtilsKt.getStringResourceByName(this, "geofence_notification_title");
        notificationDesc = AndroidUtilsKt.getStringResourceByName(this, "geofence_notification_desc");

        Log.i(logTag, "LocationBackgroundService onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The location foreground service type is required from API 29 for a service that
            // accesses location in the foreground.
            this.startForeground(notificationId, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForeground(notificationId, buildNotification());
        }

        this.configureLocationRequest();
        this.createLocationCallback();
        // Only built here; connect is called from onStartCommand, and onConnected then starts
        // updates.
        this.apiClient = (new GoogleApiClient.Builder(this))
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onDestroy() {
        Log.i(this.logTag, "LocationBackgroundService onDestroy");
        // However the service ends, its updates and connection end with it, and a later start
        // requests updates again.
        if (this.fusedClient != null) {
            this.fusedClient.removeLocationUpdates(this.locationCallback);
        }
        companion.setUpdatesActive(false);
        if (this.apiClient != null) {
            this.apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Log.i(this.logTag, "LocationBackgroundService onStartCommand");
        super.onStartCommand(intent, flag, startId);
        boolean connected;
        GoogleApiClient client;
        // Returns START_STICKY so the system recreates the service if it is killed; that
        // restart brings a null intent and starts as well. When not yet connected, onConnected
        // starts the updates instead.
        if (intent == null || Intrinsics.areEqual(intent.getAction(), "ACTION.STARTFOREGROUND_ACTION")) {
            Log.i(this.logTag, "onStartCommand Received Start Foreground Intent ");

            client = this.apiClient;
            connected = client != null && client.isConnected();
            if (connected) {
                this.startLocationUpdates();
            } else {
                client = this.apiClient;
                if (client != null) {
                    client.connect();
                }
            }

            return START_STICKY;
        } else if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "ACTION.RESTART_ACTION")) {
            Log.i(this.logTag, "onStartCommand Received RESTART Intent ");

            client = this.apiClient;
            connected = client != null && client.isConnected();
            if (connected) {
                Log.i(this.logTag, "onStartCommand Received RESTART Intent google is connected ");

                // Active updates are removed first, and re-registering happens in the removal's
                // success callback after the flag is cleared, because startLocationUpdates returns
                // early while it is true.
                if (updatesActive) {
                    FusedLocationProviderClient fusedClient = this.fusedClient;
                    if (fusedClient != null) {
                        Task task = fusedClient.removeLocationUpdates(this.locationCallback);
                        if (task != null) {
                            final class RestartUpdatesCallback extends Lambda implements Function1 {
                                RestartUpdatesCallback() {
                                    super(1);
                                }

                                public final void onResult(Void it) {
                                    Log.i(LocationBackgroundService.this.logTag, "onStartCommand Received RESTART Intent removed location updates");
                                    LocationBackgroundService.companion.setUpdatesActive(false);
                                    // Reloads preferences so a changed interval or priority
                                    // applies to the new registration.
                                    LocationBackgroundService.this.configureLocationRequest();
                                    LocationBackgroundService.this.startLocationUpdates();
                                }


                                @Override
                                public Object invoke(Object result) {
                                    this.onResult((Void) result);
                                    return Unit.INSTANCE;
                                }
                            }

                            final Function1 callback = new RestartUpdatesCallback();
                            task.addOnSuccessListener((v) -> callback.invoke(v));
                        }
                    }
                } else {
                    // Nothing is registered, so there is nothing to remove: reconfigure and start
                    // straight away.
                    this.configureLocationRequest();
                    this.startLocationUpdates();
                }

                return START_STICKY;
            }

            // A restart while disconnected cannot re-register, so the service stops itself and
            // returns START_NOT_STICKY.
            FusedLocationProviderClient fusedClient = this.fusedClient;
            if (fusedClient != null) {
                Task task = fusedClient.removeLocationUpdates(this.locationCallback);
                if (task != null) {
                    // The flag is cleared only when removal succeeds; onDestroy, reached after
                    // stopSelf, clears it as well.
                    final Function1 callback = RestartStopCallback.INSTANCE;
                    task.addOnSuccessListener((v) -> {
                        callback.invoke(v);
                    });
                }
            }

            client = this.apiClient;
            if (client != null) {
                client.disconnect();
            }

            this.stopForeground(true);
            this.stopSelf();
            return START_NOT_STICKY;
        } else if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "ACTION.STOPFOREGROUND_ACTION")) {
            // Tears down in the same order as a disconnected restart: remove updates, disconnect,
            // drop the notification and stop; START_NOT_STICKY keeps the system from recreating
            // the service.
            Log.i(this.logTag, "onStartCommand Received Stop Foreground Intent ");

            FusedLocationProviderClient fusedClient = this.fusedClient;
            if (fusedClient != null) {
                Task task = fusedClient.removeLocationUpdates(this.locationCallback);
                if (task != null) {
                    final Function1 callback = StopForegroundCallback.INSTANCE;
                    task.addOnSuccessListener((v) -> {
                        callback.invoke(v);
                    });
                }
            }

            client = this.apiClient;
            if (client != null) {
                client.disconnect();
            }

            this.stopForeground(true);
            this.stopSelf();
            return START_NOT_STICKY;
        } else {
            // Unrecognised actions leave the service running as it is.
            return START_NOT_STICKY;
        }
    }


    public final class LocalBinder extends Binder {
    }


    /**
     * The private constructor keeps companion the only instance; its accessors read and write the
     * static flag shared across service instances and callbacks.
     */
    public static final class Companion {

        public final boolean getUpdatesActive() {
            return LocationBackgroundService.updatesActive;
        }

        private Companion() {
        }

        public final void setUpdatesActive(boolean value) {
            LocationBackgroundService.updatesActive = value;
        }

    }
}
