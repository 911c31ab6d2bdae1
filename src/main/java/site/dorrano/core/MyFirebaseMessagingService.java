/*
 * Handles incoming Firebase Cloud Messaging traffic. A message with a data payload is routed by
 * its "type" value either to a local notification or to a remote command, and the notification
 * payload is shown only when the data map is empty. Commands become Statics calls or
 * BROADCAST_VPN_STATE local broadcasts, which other components such as DorranoService's receiver
 * act on. New registration tokens are passed to Statics.sendFCM, and sendNotification builds and
 * posts the notification that both kinds of message use.
 */
package site.dorrano.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.misalia.R;
import com.misalia.SingleActivity;

import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (!remoteMessage.getData().isEmpty())
        {

            Log.d(TAG, "Message data payload: " + remoteMessage.getData().get("type"));

            // Data values are looked up by key and may be null; Objects.equals lets a missing
            // "type" or "CMD" simply match nothing.
            if (Objects.equals(remoteMessage.getData().get("type"), "notification"))
            {
                sendNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("title"));
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getData().get("body"));
            }

            else if (Objects.equals(remoteMessage.getData().get("type"), "CMD"))
            {
                // The CMD checks are separate if statements rather than a chain, but each compares
                // the same single value, so at most one branch runs per message.
                if (Objects.equals(remoteMessage.getData().get("CMD"), "LOGOUT"))
                    Statics.logout(this);

                if (Objects.equals(remoteMessage.getData().get("CMD"), "STOP_VPN")) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.StopVPN, true));
                }
                // This command sends exactly the same StopVPN broadcast as STOP_VPN.
                if (Objects.equals(remoteMessage.getData().get("CMD"), "STOP_VPN_TORMOZA")) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.StopVPN, true));
                }
                if (Objects.equals(remoteMessage.getData().get("CMD"), "FORCE_STOP_VPN"))
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.ForceStopVPN, true));

                if (Objects.equals(remoteMessage.getData().get("CMD"), "RM_FORCE_STOP_VPN"))
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.RmForceStopVPN, true));

                if (Objects.equals(remoteMessage.getData().get("CMD"), "RUN_KILL_SWITCH"))
                {
                    // Both kill-switch flags are set before broadcasting, so receivers already see
                    // them on. DorranoService answers StartKillSwitch by starting
                    // killSwitchVPNService, and the StopVPN broadcast follows it.
                    Statics.IS_KILL_SWITCH_SELECTED = true;
                    Statics.KILL_SWITCH_IS_ON = true;
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.StartKillSwitch, true));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.StopVPN, true));

                }

                if (Objects.equals(remoteMessage.getData().get("CMD"), "OPEN_LINK"))
                {
                    try {
                        // The URL comes from the message data, and the intent is limited to one
                        // browser package. Any failure, such as that browser being absent, is
                        // caught and printed so that message handling still completes.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(remoteMessage.getData().get("URL")));
                        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                        // service context.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        browserIntent.setPackage("com.android.chrome");
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Logged for every CMD message, including values that matched no branch.
                Log.d(TAG, "FCM CMD : " + remoteMessage.getData().get("CMD"));
            }

        }

        // Check if message contains a notification payload.
        else if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }
    }

    /**
     * Called when a new FCM registration token is generated; the token is sent on via Statics.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "Refreshed token");

        Log.d("Send FCM", "MyFirebase " + Statics.USERNAME);
        Statics.sendFCM(token, true);
    }

    /**
     * Schedule a job using WorkManager.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance(this).beginWith(work).enqueue();
    }

    /**
     * Handle a short lived task directly.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String messageTitle) {
        Intent intent = new Intent(this, SingleActivity.class);
        // CLEAR_TOP closes the activities above SingleActivity when it is already in the task,
        // instead of stacking them under a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_IMMUTABLE mean that every notification shares one pending
        // intent, which the system cannot alter.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        String channelId = "site.dorrano.vpn.fcm";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.raw.ic_notification)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not add a second channel, so
            // repeating this for every message still leaves one channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Cloud Messaging Notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed ID 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    public static class MyWorker extends Worker {
        public MyWorker(

                @NonNull Context appContext,
                @NonNull WorkerParameters params) {
            super(appContext, params);
        }

        @Override
        public Result doWork() {
            // Completes at once with success and does no work.
            return Result.success();

        }
    }
}
