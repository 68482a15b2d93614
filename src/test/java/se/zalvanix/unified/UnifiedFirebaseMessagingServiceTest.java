/*
 * Drives the push-message service with data maps and checks what the system notification manager
 * then holds. Each case builds a map through push and hands it to onMessageReceived. It then reads
 * the posted notification by id through shown, which also requires that the notification's channel
 * is registered. The intent a tap would deliver is read back from the content intent, so the tests
 * check both the visible text and the extras that route the tap into MainActivity. Actions that
 * carry no notification, such as voip, are checked through the services the application was asked
 * to start.
 */
package se.zalvanix.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsip.SipActions;
import org.pjsip.pjsip.SipService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

@RunWith(RobolectricTestRunner.class)
public class UnifiedFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * The shadow gives access to the posted notifications by id and to their count, which the
     * assertions read.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private UnifiedFirebaseMessagingService service;

    @Before
    public void createService() {
        // Clears the shared SipPreferences instance before each service is created, so no instance
        // from an earlier test is carried over.
        SipPreferences.companion.setInstance(null);
        service = Robolectric.buildService(UnifiedFirebaseMessagingService.class).create().get();
    }

    /** Firebase's call: a data message with the given key/value pairs. */
    private void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read two at a time, key then value. An odd count throws on the last key,
        // and a repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    /** The notification shown under id, posted on a channel that NotificationHelper created. */
    private Notification shown(int id) {
        Notification notification = notifications.getNotification(id);
        assertNotNull(notification);
        // getNotificationChannel returns null for an unregistered id, so this fails when a
        // notification was posted on a channel that was never created.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        return notification;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent opened(Notification notification) {
        // The saved intent is the one wrapped in the notification's PendingIntent, so its
        // component and extras are what a tap would deliver.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void incomingCallShowsNameElseNumberElseUnknownAndOpensTheApp() {
        // Action matching ignores case: this push is mixed case and the later ones are lower case,
        // yet all of them post under id 106.
        push("action", "IncomingCall", "remote_name", "Alice", "remote_number", "200");
        Notification call = shown(106);
        assertEquals("Incoming call", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Alice", text(call));
        assertEquals(MainActivity.class.getName(), opened(call).getComponent().getClassName());
        assertEquals(106, opened(call).getIntExtra("NotificationSelected", 0));

        // A name containing UNKNOWN, as here, gives way to remote_number. With neither key
        // present, the text falls back to Unknown. Id 106 is reused, so each push replaces the
        // previous notification.
        push("action", "incomingcall", "remote_name", "UNKNOWN caller", "remote_number", "200");
        assertEquals("200", text(shown(106)));
        push("action", "incomingcall");
        assertEquals("Unknown", text(shown(106)));
    }

    @Test
    public void missedCallShowsTheBodyElseUnknownAndEachCallNotificationOpensItsOwn() {
        push("action", "incomingcall", "remote_number", "200");
        // An incoming call is posted first so that two notifications exist at once.
        push("action", "missed", "body", "Missed call from 200");
        Notification missed = shown(108);
        assertEquals("Missed call from 200", text(missed));
        assertEquals(108, opened(missed).getIntExtra("NotificationSelected", 0));
        // Each notification keeps its own NotificationSelected value, 108 and 106. This would fail
        // if both shared one PendingIntent whose extras the later post overwrote.
        assertEquals(106, opened(shown(106)).getIntExtra("NotificationSelected", 0));

        push("action", "missed");
        assertEquals("Unknown", text(shown(108)));
    }

    @Test
    public void messageWaitingShowsTheCallerIdWithoutQuotesAndBrackets() {
        // A caller id in the form "name" <number> loses its quotes and angle brackets, and the
        // number goes in parentheses, giving Bob (200).
        push("action", "messagewaiting", "callerid", "\"Bob\" <200>");
        Notification voicemail = shown(107);
        assertEquals("Bob (200)", text(voicemail));
        assertEquals(107, opened(voicemail).getIntExtra("NotificationSelected", 0));
    }

    @Test
    public void profileChangedShowsTheNameAndKindOfTheFirstKnownKey() {
        // With both keys present, force wins over default. A schedule key reads as Calendar and an
        // override_default key as Override. A type of override relabels a default key as Override,
        // and a missing name shows Unknown.
        push("action", "profilechanged", "name", "Work", "force_pbx_profile_id", "1", "default_pbx_profile_id", "2");
        assertEquals("Work • Forced", text(shown(104)));
        push("action", "profilechanged", "name", "Holiday", "schedule_pbx_profile_id", "3");
        assertEquals("Holiday • Calendar", text(shown(104)));
        push("action", "profilechanged", "name", "Night", "override_default_pbx_profile_id", "4");
        assertEquals("Night • Override", text(shown(104)));
        push("action", "profilechanged", "name", "Late", "default_pbx_profile_id", "5", "type", "override");
        assertEquals("Late • Override", text(shown(104)));
        push("action", "profilechanged", "default_pbx_profile_id", "5");
        assertEquals("Unknown • Default", text(shown(104)));
    }

    @Test
    public void profileChangedWithoutAKnownProfileKeyShowsNothing() {
        // pbx_profile_id matches none of the keys the service recognises, so nothing is posted
        // even though a name is given.
        push("action", "profilechanged", "name", "Work", "pbx_profile_id", "1");
        assertEquals(0, notifications.size());
    }

    @Test
    public void chatMessageShowsOneNotificationPerSenderWithRoomAndMessageIds() {
        // Chat notifications are keyed per sender: pbx_user_id 7 posts under 116 and user 8 under
        // 117, so both stay visible.
        push("action", "chatmessagecreate", "name", "Carol", "message", "Hi", "pbx_user_id", "7",
                "pbx_chat_room_id", "r1", "id", "m1");
        Notification chat = shown(116);
        assertEquals("Carol", chat.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi", text(chat));
        assertEquals("r1", opened(chat).getStringExtra("pbx_chat_room_id"));
        assertEquals("m1", opened(chat).getStringExtra("pbx_message_id"));

        push("action", "chatmessagecreate", "name", "Dave", "message", "Yo", "pbx_user_id", "8",
                "pbx_chat_room_id", "r2", "id", "m2");
        assertEquals("Yo", text(shown(117)));
        assertEquals("r2", opened(shown(117)).getStringExtra("pbx_chat_room_id"));
        // After the second post, the first sender's intent still carries r1 and m1, so each
        // notification's extras stay separate.
        assertEquals("r1", opened(shown(116)).getStringExtra("pbx_chat_room_id"));
        assertEquals("m1", opened(shown(116)).getStringExtra("pbx_message_id"));
        assertEquals(2, notifications.size());
    }

    @Test
    public void anActionWithItsKeysMissingFailsAndShowsNothing() {
        // messagewaiting without a callerid throws NoSuchElementException out of onMessageReceived
        // before anything is posted.
        assertThrows(NoSuchElementException.class, () -> push("action", "messagewaiting"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void voipStartsTheSipServiceOnlyWhenPjSipIsEnabled() {
        push("action", "voip");
        assertNull(shadowOf(app).getNextStartedService());

        // commit writes the flag synchronously, so the next push already sees it. The upper-case
        // VOIP action then starts the SIP service with its start action, and no notification is
        // posted.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.use_pj_sip", true).commit();
        push("action", "VOIP");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SipService.class.getName(), started.getComponent().getClassName());
        assertEquals(SipActions.companion.startAction(), started.getAction());
        assertEquals(0, notifications.size());
    }

    @Test
    public void unknownOrMissingActionShowsNothing() {
        // An unrecognised action, a map without an action and an empty map are each ignored
        // without throwing.
        push("action", "somethingelse", "body", "x");
        push("body", "x");
        push();
        assertEquals(0, notifications.size());
    }
}
