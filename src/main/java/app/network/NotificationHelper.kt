package app.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import se.comcenter.unified.R

/**
Notification helper to show a notification.
 */
class NotificationHelper(private val context: Context) : ContextWrapper(context) {

    /**
    Notification manager.
     */
    private val notificationManager by lazy {
        // Lazy so the system service is looked up on first use rather than during construction.
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Channels are created every time a helper is constructed; creating an existing channel id
     * again only updates its name and description, so repeat construction is harmless.
     */
    init {

        // If oreo or later create the notification channels.

        if (isOreoOrLater()) {
            createNotificationChannels()
        }
    }

    /**
    Create notification channels for chat, call, missed call, profile and voicemail channels. Called during the
    initialization of the notification helper class.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels() {

        // Get titles for the different channels.

        val newChatMessageTitle = getString(R.string.notification_action_new_chat_message_title)
        // Titles come from string resources so channel names shown in system settings follow the
        // device language.
        val incomingCallTitle = getString(R.string.notification_action_incoming_call_title)
        val missedCallTitle = getString(R.string.notification_action_missed_call_title)
        val profileChangedTitle = getString(R.string.notification_action_profile_changed_title)
        val voicemailTitle = getString(R.string.notification_action_new_voicemail_title)

        // Get default notification sound.

        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // A list of notification channels.

        val channels = mutableListOf<NotificationChannel>()

        // Create the chat notification channel.

        val chatNotificationChannel = NotificationChannel(
            /* id = */ CHAT_NOTIFICATION_CHANNEL_ID,
            /* name = */ newChatMessageTitle,
            /* importance = */ NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableLights(true)
            lightColor = Color.BLUE
            setShowBadge(true)
            setSound(notificationSound, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        channels.add(chatNotificationChannel)

        // Create the incoming call notification channel.

        val callNotificationChannel = NotificationChannel(
            /* id = */ CALL_NOTIFICATION_CHANNEL_ID,
            /* name = */ incomingCallTitle,
            /* importance = */ NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableLights(true)
            lightColor = Color.BLUE
            setShowBadge(true)
            setSound(notificationSound, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        channels.add(callNotificationChannel)

        // Missed calls use high importance like live calls, so they can appear as heads-up alerts.
        val missedCallNotificationChannel = NotificationChannel(
            /* id = */ MISSED_CALL_NOTIFICATION_CHANNEL_ID,
            /* name = */ missedCallTitle,
            /* importance = */ NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableLights(true)
            lightColor = Color.BLUE
            setShowBadge(true)
            setSound(notificationSound, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        channels.add(missedCallNotificationChannel)

        // Create the profile notification channel.

        val profileNotificationChannel = NotificationChannel(
            /* id = */ PROFILE_NOTIFICATION_CHANNEL_ID,
            /* name = */ profileChangedTitle,
            /* importance = */ NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            enableLights(true)
            // Green distinguishes profile notifications from the blue used by the other channels
            // on devices with a notification light.
            lightColor = Color.GREEN
            setShowBadge(true)
            setSound(notificationSound, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        channels.add(profileNotificationChannel)


        val voicemailNotificationChannel = NotificationChannel(
            /* id = */ VOICEMAIL_NOTIFICATION_CHANNEL_ID,
            /* name = */ voicemailTitle,
            /* importance = */ NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableLights(true)
            lightColor = Color.BLUE
            setShowBadge(true)
            setSound(notificationSound, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        channels.add(voicemailNotificationChannel)

        // Create the notification channels.

        notificationManager.createNotificationChannels(channels)
    }

    /**
    Build a notification.

    @param title the notification title.
    @param body the notification body text.
    @param intent the intent which will start the application.
    @param channelId the notification channel id which the notification will be published at.
    @param smallIcon a small icon.
    @param timeoutEnabled enable timeout.
     */
    fun buildNotification(
        title: String,
        body: String,
        intent: PendingIntent? = null,
        channelId: String,
        @DrawableRes smallIcon: Int,
        timeoutEnabled: Boolean = false
    ): Notification.Builder {

        // Build the notification.

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On Oreo and later the channel id decides importance, sound and light; on older
            // versions channelId is ignored because channels do not exist there.
            Notification.Builder(context, channelId)

        } else {
            Notification.Builder(context)
        }.apply {

            setSmallIcon(smallIcon)
            // The accent colour tints the small icon and header on newer notification layouts.
            setColor(Color.WHITE)

            // If intent is not null set the notification intent.

            if (intent != null) {
                setContentIntent(intent)
            }

            // If timeout is enabled and we run Android Oreo or later enable timeout.

            if (timeoutEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The timeout branch differs only by auto-cancel, non-ongoing and the timeout;
                // setTimeoutAfter exists only from Oreo, so older versions silently get a
                // notification without timeout.
                setContentTitle(title)
                    .setContentText(body)
                    .setStyle(Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setTimeoutAfter(20000)
            } else {

                setContentTitle(title)
                    .setContentText(body)
                    .setStyle(Notification.BigTextStyle().bigText(body))
            }
        }

        return builder
    }

    /**
    Show a notification.

    @param builder the builder with the notification to show.
    @param notificationId the id of the notification.
     */
    fun showNotification(builder: Notification.Builder, notificationId: Int): NotificationHelper {

        // Reusing a notificationId replaces the notification already shown with that id instead of
        // adding a new one.
        notificationManager.notify(notificationId, builder.build())

        // Returns the helper so several notifications can be shown by chained calls.
        return this
    }

    /**
     * Channel ids are persisted by the system; renaming one creates a new channel and leaves the
     * old one with its user settings in place.
     */
    companion object {

        /**
        The id of the chat notification channel, used to publish chat notification in Android.
         */

        const val CHAT_NOTIFICATION_CHANNEL_ID = "se.zalvanix.weblinkunified.chat_channel"

        /**
        The id of the call notification channel, used to publish call notification in Android.
         */

        const val CALL_NOTIFICATION_CHANNEL_ID = "se.zalvanix.weblinkunified.call_channel"

        /**
        The id of the missed call notification channel, used to publish missed call notification in Android.
         */

        const val MISSED_CALL_NOTIFICATION_CHANNEL_ID = "se.zalvanix.weblinkunified.missed_call_channel"

        /**
        The id of the profile notification channel, used to publish profile notification in Android.
         */

        const val PROFILE_NOTIFICATION_CHANNEL_ID = "se.zalvanix.weblinkunified.profile_channel"

        /**
        The id of the voicemail notification channel, used to publish voicemail notification in Android.
         */

        const val VOICEMAIL_NOTIFICATION_CHANNEL_ID = "se.zalvanix.weblinkunified.voicemail_channel"
    }
}
