/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into a local
 * system notification; messages without that payload are ignored. Tapping the notification opens
 * the dashboard activity. On Android O and later, a notification channel is created before each
 * post.
 */
package llc.planeenglish.planeenglish.Data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import llc.planeenglish.planeenglish.MainActivityDashboard;
import llc.planeenglish.planeenglish.R;

public class PlaneEnglishFirebaseMessagingService extends FirebaseMessagingService {

    private final String  logTag = "MsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Only the body is used; the payload's title is replaced by a fixed one below.
            showNotification(remoteMessage.getNotification().getBody());
        }
    }

    private void showNotification(String messageBody){
        AppLogger.log(logTag, String.format("Received message: %s", messageBody));
        Intent intent = new Intent(this, MainActivityDashboard.class);
        // If the dashboard is already in the task, the activities above it are closed instead of
        // stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with an equal intent matches the existing PendingIntent each time.
        // FLAG_IMMUTABLE keeps the intent from being changed by whoever receives it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // Every notification shares the one channel id "fcm_default_channel_ARSim".
        String channelId = String.format("fcm_default_channel_%s", "ARSim");
        // Below O the builder's sound is used; from O on, the channel settings decide the sound.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(String.format("%s Notification", "ARSim"))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Creating a channel that already exists
        // again does nothing, so repeating this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            channelId,
                            String.format("%s Notifications", "ARSim"),
                            NotificationManager.IMPORTANCE_DEFAULT
                    );
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new notification replaces the one shown before it instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, builder.build());

    }
}
