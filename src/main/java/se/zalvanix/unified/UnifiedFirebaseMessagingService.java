/*
 * Handles Firebase Cloud Messaging data messages: onMessageReceived lowercases the "action" field
 * and dispatches it to one of five notification builders or to the VoIP handler, dropping messages
 * with no data, no action or an unknown action. Each builder makes an intent for MainActivity
 * whose "NotificationSelected" extra equals the notification id, wraps it in a PendingIntent with
 * its own request code, and hands title, text and icon to the NotificationHelper created in
 * onCreate. The call, voicemail, missed and profile kinds pass fixed ids from 104 to 108, while
 * chat passes an id derived from the sender.
 */
package se.zalvanix.unified;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import kotlin.collections.MapsKt;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

import app.network.AndroidUtilsKt;
import app.network.NotificationHelper;

import org.pjsip.pjsip.SipServiceLauncher;

import se.comcenter.unified.R;

import kotlin.text.StringsKt;

public final class UnifiedFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationHelper notificationHelper;
    private final String logTag = "UnifiedFirebaseToken";


    @Override
    public void onCreate() {
        super.onCreate();
        // Built here because the service context is ready only from onCreate; every show method
        // relies on it.
        notificationHelper = new NotificationHelper(this);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Messages whose data map is empty or lacks "action" are ignored; a present key whose
        // value is null also ends without effect.
        if (!message.getData().isEmpty() && message.getData().containsKey("action")) {
            String action = message.getData().get("action");
            String lowerAction;
            if (action != null) {
                lowerAction = action.toLowerCase(Locale.ENGLISH);
            } else {
                lowerAction = null;
            }

            if (lowerAction != null) {
                switch(lowerAction) {
                    case "incomingcall":
                        this.showIncomingCallNotification(message.getData());
                        return;
                    case "missed":
                        this.showMissedCallNotification(message.getData());
                        return;
                    case "messagewaiting":
                        this.showVoicemailNotification(message.getData());
                        return;
                    case "profilechanged":
                        this.showProfileChangedNotification(message.getData());
                        return;
                    case "chatmessagecreate":
                        this.showChatNotification(message.getData());
                        return;
                    case "voip":
                        this.handleVoipNotification();
                        return;
                    // Unrecognized actions show nothing.
                    default:
                        return;
                }
            }
        }

    }

    private final void showIncomingCallNotification(Map<String, String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        // The extra carries the same number as the notification id used below.
        intent.putExtra("NotificationSelected", 106);
        String key;
        String name;
        // The caller name is preferred unless it contains "unknown" in any case; e.g. remote_name
        // "Unknown Caller" with remote_number "1234" shows "1234", and with neither usable key the
        // localized unknown text is shown.
        if (data.containsKey("remote_name") && !StringsKt.contains(MapsKt.getValue(data, "remote_name"), "unknown", true)) {
            key = "remote_name";
            name = MapsKt.getValue(data, key);
        } else if (data.containsKey("remote_number")) {
            key = "remote_number";
            name = MapsKt.getValue(data, key);
        } else {
            name = this.getString(R.string.unknown);
        }

        String title = this.getString(R.string.notification_action_incoming_call_title);
        // FLAG_UPDATE_CURRENT, plus FLAG_IMMUTABLE from Android 12 on
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }

        // Request codes differ per kind (2, 4, 5, 6) because every intent targets MainActivity and
        // differs only in extras, which PendingIntent matching ignores; with a shared code
        // FLAG_UPDATE_CURRENT would rewrite the extras of an earlier kind's pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 4, intent, flags);
        Notification.Builder builder = notificationHelper.buildNotification(title, name, pendingIntent, NotificationHelper.CALL_NOTIFICATION_CHANNEL_ID, AndroidUtilsKt.alwaysTrue() ? R.drawable.ic_local_phone_black_24dp : 2131165366, true);
        // Every incoming call reuses id 106, the same number put in the intent extra.
        notificationHelper.showNotification(builder, 106);
    }

    private final void showMissedCallNotification(Map<String, String> data) {
        Log.i(this.logTag, " handleMissedCallNotification - data: " + data);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NotificationSelected", 108);
        String message;
        // Without a "body" the localized unknown text is shown.
        if (data.containsKey("body")) {
            message = MapsKt.getValue(data, "body");
        } else {
            message = this.getString(R.string.unknown);
        }

        String title = this.getString(R.string.notification_action_missed_call_title);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 6, intent, flags);
        Notification.Builder builder = notificationHelper.buildNotification(title, message, pendingIntent, NotificationHelper.MISSED_CALL_NOTIFICATION_CHANNEL_ID, R.drawable.ic_phone_missed_24, false);
        notificationHelper.showNotification(builder, 108);
    }

    private final void showVoicemailNotification(Map<String, String> data) {
        int notificationId = 107;
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NotificationSelected", notificationId);
        // callerid is required here: getValue throws NoSuchElementException when the key is
        // absent.
        String callerId = MapsKt.getValue(data, "callerid");
        // Quotes are dropped and angle brackets become parentheses, e.g. the value "Front desk"
        // <1234> becomes Front desk (1234).
        callerId = StringsKt.replace(callerId, "\"", "", false);
        callerId = StringsKt.replace(callerId, "<", "(", false);
        callerId = StringsKt.replace(callerId, ">", ")", false);
        String title = this.getString(R.string.notification_action_new_voicemail_title);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 5, intent, flags);
        Notification.Builder builder = notificationHelper.buildNotification(title, callerId, pendingIntent, NotificationHelper.VOICEMAIL_NOTIFICATION_CHANNEL_ID, AndroidUtilsKt.alwaysTrue() ? R.drawable.ic_voicemail_black_24dp : 2131165367, false);
        notificationHelper.showNotification(builder, notificationId);
    }

    private final void handleVoipNotification() {
        // A voip push only starts the SIP service when the use_pj_sip preference is true;
        // otherwise it is dropped and nothing is shown.
        if (SipPreferences.companion.getOrCreate(this).usePjSip()) {
            SipServiceLauncher.companion.startService(this);
        }
    }

    private final void showProfileChangedNotification(Map<String, String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NotificationSelected", 104);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent, flags);
        String content;
        String name;
        // Keys are tried in a fixed priority: forced, then scheduled, then override default, then
        // default profile id; the first present one decides the label.
        if (data.containsKey("force_pbx_profile_id")) {
            name = MapsKt.getValue(data, "force_pbx_profile_id");
            if (data.containsKey("name")) {
                content = MapsKt.getValue(data, "name");
            } else {
                content = this.getString(R.string.unknown);
            }

            // The text is the profile name, or the unknown text, joined with a localized type
            // label, e.g. name Office on a forced profile gives Office • followed by the forced
            // label.
            content = content + " • " + this.getString(R.string.profile_notification_type_forced);
        } else if (data.containsKey("schedule_pbx_profile_id")) {
            name = MapsKt.getValue(data, "schedule_pbx_profile_id");
            if (data.containsKey("name")) {
                content = MapsKt.getValue(data, "name");
            } else {
                content = this.getString(R.string.unknown);
            }

            content = content + " • " + this.getString(R.string.profile_notification_type_calendar);
        } else if (data.containsKey("override_default_pbx_profile_id")) {
            name = MapsKt.getValue(data, "override_default_pbx_profile_id");
            if (data.containsKey("name")) {
                content = MapsKt.getValue(data, "name");
            } else {
                content = this.getString(R.string.unknown);
            }

            content = content + " • " + this.getString(R.string.profile_notification_type_override);
        } else if (data.containsKey("default_pbx_profile_id")) {
            // With a default profile id, only type override gets the override label; type default,
            // any other type or no type all get the default label.
            if (data.containsKey("type")) {
                String type = MapsKt.getValue(data, "type");
                if ("default".equals(type)) {
                    name = MapsKt.getValue(data, "default_pbx_profile_id");
                    if (data.containsKey("name")) {
                        content = MapsKt.getValue(data, "name");
                    } else {
                        content = this.getString(R.string.unknown);
                    }

                    content = content + " • " + this.getString(R.string.profile_notification_type_default);
                } else if ("override".equals(type)) {
                    name = MapsKt.getValue(data, "default_pbx_profile_id");
                    if (data.containsKey("name")) {
                        content = MapsKt.getValue(data, "name");
                    } else {
                        content = this.getString(R.string.unknown);
                    }

                    content = content + " • " + this.getString(R.string.profile_notification_type_override);
                } else {
                    name = MapsKt.getValue(data, "default_pbx_profile_id");
                    if (data.containsKey("name")) {
                        content = MapsKt.getValue(data, "name");
                    } else {
                        content = this.getString(R.string.unknown);
                    }

                    content = content + " • " + this.getString(R.string.profile_notification_type_default);
                }
            } else {
                name = MapsKt.getValue(data, "default_pbx_profile_id");
                if (data.containsKey("name")) {
                    content = MapsKt.getValue(data, "name");
                } else {
                    content = this.getString(R.string.unknown);
                }

                content = content + " • " + this.getString(R.string.profile_notification_type_default);
            }
        } else {
            // Empty content marks a message with none of the four profile keys.
            content = "";
        }

        // Each matching branch appends a label, so content is empty only when no profile key was
        // present, and then nothing is shown.
        if (content.length() > 0) {
            Notification.Builder builder = notificationHelper.buildNotification(this.getString(R.string.notification_action_profile_changed_title), content, pendingIntent, NotificationHelper.PROFILE_NOTIFICATION_CHANNEL_ID, AndroidUtilsKt.alwaysTrue() ? R.drawable.ic_event_black_24dp : 2131165365, false);
            notificationHelper.showNotification(builder, 104);
        }

    }

    private final void showChatNotification(Map<String, String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NotificationSelected", 105);
        String unknown = this.getString(R.string.unknown);
        String from;
        if (data.containsKey("name")) {
            from = MapsKt.getValue(data, "name").toString();
        } else {
            from = unknown;
        }
        // A missing pbx_user_id gives 0 and so id 109; a value like 42 gives 151, and a
        // non-numeric value makes parseInt throw NumberFormatException.
        int userId = data.containsKey("pbx_user_id") ? Integer.parseInt(MapsKt.getValue(data, "pbx_user_id")) : 0;
        if (data.containsKey("pbx_chat_room_id")) {
            // Room and message ids are added only when present, so the opened activity receives
            // just the keys the message carried.
            intent.putExtra("pbx_chat_room_id", MapsKt.getValue(data, "pbx_chat_room_id"));
        }

        if (data.containsKey("id")) {
            intent.putExtra("pbx_message_id", MapsKt.getValue(data, "id"));
        }

        // message is required here: getValue throws NoSuchElementException when the key is absent.
        String content = MapsKt.getValue(data, "message");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }

        // Each sender's notification id is also its request code, so each opens its own room and
        // message ids.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, userId + 109, intent, flags);
        // The sender name becomes the title and the chat text the body, unlike the other kinds,
        // which use a localized title.
        Notification.Builder builder = this.notificationHelper.buildNotification(from, content, pendingIntent, NotificationHelper.CHAT_NOTIFICATION_CHANNEL_ID, AndroidUtilsKt.alwaysTrue() ? R.drawable.ic_chat_black_24dp : 2131165364, false);
        // Adding the user id to 109, past the fixed ids 104 to 108, gives each sender a separate
        // notification that replaces no other kind.
        notificationHelper.showNotification(builder, userId + 109);
    }
}
