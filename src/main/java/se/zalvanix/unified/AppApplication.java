/*
 * Application entry point for the Flutter app: on creation it builds the AppRepository that
 * getRepository hands out, and registers itself with the process-wide lifecycle. A static flag
 * then tracks whether the app is in the background, and any code can read it through
 * Companion.isInBackground without an instance.
 */
package se.zalvanix.unified;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.geofence.AppRepository;

import io.flutter.app.FlutterApplication;

public final class AppApplication extends FlutterApplication implements LifecycleEventObserver {
    public static final Companion companion = new Companion();

    // True while the app is paused or stopped.
    private static boolean inBackground;
    private final String tag;
    private AppRepository repository;

    public AppApplication() {
        String simpleName = AppApplication.class.getSimpleName();
        tag = "APPLICATION - " + simpleName;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public final AppRepository getRepository() {
        return repository;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getRepository returns null until onCreate has run.
        repository = new AppRepository(this);
        // ProcessLifecycleOwner reports the app's foreground state as a whole rather than per
        // activity; until the first event arrives the flag stays false.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_START:
            case ON_RESUME:
                inBackground = false;
                break;
            case ON_PAUSE:
            case ON_STOP:
                inBackground = true;
                break;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final boolean isInBackground() {
            return AppApplication.inBackground;
        }
    }
}
