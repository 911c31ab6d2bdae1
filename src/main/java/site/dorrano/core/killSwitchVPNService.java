package site.dorrano.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.misalia.R;

import java.io.IOException;

public class killSwitchVPNService extends VpnService {
    private static final String CHANNEL_ID = "site.dorrano.service.Channel";
    /**
     * A fixed ID, so startForeground on each restart reuses the same notification.
     */
    private static final int NOTIFICATION_ID = 123;
    /**
     * Null until establish() has returned a descriptor.
     */
    private ParcelFileDescriptor mInterface;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startVPN();
        return START_STICKY;
    }
    /**
     * On Android 8 and later this needs the channel that createNotificationChannel registers under
     * CHANNEL_ID.
     */
    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Kill switch is running")
                .setSmallIcon(R.raw.ic_notification)
                .setSound(null)
                .setVibrate(null)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
    private void createNotificationChannel() {
        // Channels exist only from Android O. Creating the same channel ID again on every start is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "VPN",
                    NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setDescription("Service");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }
    public void startVPN() {
        VpnService.prepare(this);
        // A tunnel of an earlier start is closed before the new one replaces it.
        stopVPN();
        VpnService.Builder builder = new VpnService.Builder();
        try {
            builder.setSession(getString(R.string.app_name))
                    .addAddress("10.0.0.2", 32)
                    .addDnsServer("8.8.8.8")
                    .addRoute("0.0.0.0", 0)
                    .addDisallowedApplication(getPackageName())
                    .setBlocking(true);
            // establish() returns null when the app is not prepared as the VPN, and the null check
            // in stopVPN covers that.
            mInterface = builder.establish();
            Log.d("Kill Switch", "Kill Switch VPN Running");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }
            // Any exception above skips this call, and the failure is only logged.
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Kill Switch", "Kill Switch VPN Start failed: "+e);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the descriptor ends the VPN interface when the service is destroyed.
        stopVPN();
        stopSelf();
    }
    public void stopVPN() {
        try {
            // Null before the first establish, or when establish returned null.
            if(mInterface != null){
                mInterface.close();
                Log.d("Kill Switch", "Kill Switch VPN Stopped");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
