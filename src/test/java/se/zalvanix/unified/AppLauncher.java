package se.zalvanix.unified;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: the system creates AppApplication from the manifest,
 * then the launcher opens MainActivity. Prints what came up. Run as the README's "Start the app" says.
 */
public final class AppLauncher {
    public static void main(String[] args) {
        // Set before JUnitCore starts the Robolectric runner, which reads it then; false makes
        // Robolectric instrument the Android jars itself instead of using preinstrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Device.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when every test passed, so a script can tell a failed start;
        // traces are printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * A nested test class, because only the Robolectric runner supplies the Android environment
     * that a plain main lacks.
     */
    @RunWith(RobolectricTestRunner.class)
    public static final class Device {
        @Test
        public void launch() {
            // The system installs the manifest's providers (ProcessLifecycleOwner's); Robolectric leaves that to the run
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "se.comcenter.unified.lifecycle-process");
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName()
                    + ", repository " + ((AppApplication) app).getRepository().getClass().getName());
            // setup() runs create, start and resume, so MainActivity is in the foreground before
            // the state is printed.
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("Launched: " + main.getClass().getName() + ", process lifecycle "
                    + ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                    + ", app in background " + AppApplication.companion.isInBackground());
        }
    }
}
