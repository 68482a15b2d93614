/*
 * Checks that the application built from the manifest has a repository and that its background
 * flag follows the process lifecycle. The flag is false while the activity is resumed, true once
 * the activity has stopped and the main looper has run, and false again on resume.
 */
package se.zalvanix.unified;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsWithRepositoryAndFollowsTheProcessLifecycle() {
        // The system installs the manifest's providers; Robolectric leaves that to the run
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "se.comcenter.unified.lifecycle-process");
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getRepository());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(AppApplication.companion.isInBackground());

        main.pause().stop();
        // ProcessLifecycleOwner reports the stop only after a delay posted on the main looper.
        // Advancing the looper clock by one second lets that dispatch run; without it the next
        // assertion would still see the foreground state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppApplication.companion.isInBackground());

        main.start().resume();
        assertFalse(AppApplication.companion.isInBackground());
    }
}
