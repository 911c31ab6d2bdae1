/*
 * Runs as a foreground service that reacts to local VPN-state broadcasts by restarting the VPN,
 * starting the kill-switch service, or starting and stopping a connection timer. onCreate
 * registers a local receiver and a connectivity receiver, shows the required notification and
 * starts the timer; onDestroy removes the registrations and stops the kill-switch service. The
 * timer works in two stages: a background thread waits until Statics.isConnected, then a runnable
 * on Statics.timerHandler ticks once a second, writes the elapsed time into Statics fields and
 * broadcasts UpdateTimer. timerStarts acts as a shared generation counter that cancels a thread
 * still waiting.
 */
package site.dorrano.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.misalia.R;
import com.misalia.SingleActivity;

import site.dorrano.openconnect.core.OpenVpnService;
import site.dorrano.openconnect.core.VPNConnector;

public class DorranoService extends Service
{
    private  static final String CHANNEL_ID = "site.dorrano.service.Channel";
    private  static final int NOTIFICATION_ID = 123;

    /**
     * Registered for the system connectivity broadcast in onCreate; this same instance must be
     * kept so that onDestroy can unregister it.
     */
    NetworkChangeBroadcastReceiver networkChangeBroadcastReceiver;
    // Counts timer starts and stops; a waiting timer thread that sees a newer count ends.
    private volatile int timerStarts;

    public DorranoService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents are ignored because all setup happens in onCreate. START_NOT_STICKY tells
        // the system not to recreate the service if it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Each flag is checked on its own, so one broadcast can carry several commands, which then run
     * in this order: reconnect, kill switch, start timer, stop timer.
     */
    BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if(Statics.BROADCAST_VPN_STATE.equals(intent.getAction())) {

                if(intent.getBooleanExtra(BroadcastNames.AutoReconnect,false))
                {
                    // Stopping first bumps timerStarts, which ends any timer thread still waiting
                    // from the lost connection before the reconnect begins.
                    StopTimer();
                    autoReconnect(context);
                }

                if(intent.getBooleanExtra(BroadcastNames.StartKillSwitch,false))
                {
                    startKillSwitch();
                }

                if(intent.getBooleanExtra(BroadcastNames.StartTimer,false))
                {
                    // StartTimer returns at once while Statics.isTimerRunning is set, so the old
                    // timer must be stopped first to get a fresh start time.
                    StopTimer();
                    StartTimer();
                }

                if(intent.getBooleanExtra(BroadcastNames.StopTimer,false))
                {
                    // Cleared here as well because StopTimer clears the string only when a timer
                    // is running.
                    Statics.timerString="";
                    StopTimer();
                }

            }

        }
    };

    private void StartTimer()
    {
        // A timer that is already ticking is left alone. The incremented timerStarts value marks
        // this start, so StopTimer or a later start can cancel the thread while it waits.
        if(Statics.isTimerRunning) return;
        final int start = ++timerStarts;

        new Thread(() -> {

            // Wait until the VPN reports a connection before starting the timer
            while (true)
            {
                // Waits in 500 ms slices on the SingleActivity class monitor, so a notify on that
                // class wakes the thread early. Each pass first checks whether timerStarts has
                // moved on and, if it has, exits without starting the timer; interruptions are
                // swallowed and the loop checks again.
                synchronized (SingleActivity.class) {
                    try {
                        if (start != timerStarts) return;
                        if (Statics.isConnected) break;
                        SingleActivity.class.wait(500);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            Statics.startTime = System.currentTimeMillis();
            Statics.isTimerRunning = true;

            Statics.timerRunnable = new Runnable() {
                @SuppressLint("DefaultLocale")
                @Override
                public void run() {

                    // Splits the elapsed time into parts; for example, 3725 s gives 1 hour with
                    // 125 s left, then 2 minutes and 5 seconds, formatted as "01:02:05".
                    Statics.timerSeconds = (int) ((System.currentTimeMillis() - Statics.startTime) / 1000);
                    Statics.timerHours = Statics.timerSeconds / 3600;
                    Statics.timerSeconds = Statics.timerSeconds % 3600;
                    Statics.timerMinutes = Statics.timerSeconds / 60;
                    Statics.timerSeconds = Statics.timerSeconds % 60;

                    Statics.timerString = String.format("%02d:%02d:%02d",Statics.timerHours, Statics.timerMinutes, Statics.timerSeconds);

                    LocalBroadcastManager.getInstance(DorranoService.this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.UpdateTimer,true));

                    // The runnable reschedules itself one second later only while both flags hold.
                    // Otherwise it clears the string and broadcasts once more so that listeners
                    // show no time, and ticking ends.
                    if (Statics.isTimerRunning && Statics.isConnected)
                        Statics.timerHandler.postDelayed(this, 1000);
                    else
                    {
                        Statics.timerString="";
                        LocalBroadcastManager.getInstance(DorranoService.this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.UpdateTimer,true));
                    }
                }
            };

            Statics.timerHandler.postDelayed(Statics.timerRunnable, 0);
        }).start();
    }

    private void StopTimer()
    {
        // Incrementing even when no timer is running still cancels a thread that is waiting in
        // StartTimer for a connection.
        timerStarts++;
        if (Statics.isTimerRunning)
        {
            try {
                // Clearing the flag before removing callbacks also keeps a tick that is already
                // running from rescheduling itself.
                Statics.isTimerRunning = false;
                Statics.timerHandler.removeCallbacks(Statics.timerRunnable);
            }catch (Exception ignore){}

            Statics.timerString="";
            LocalBroadcastManager.getInstance(DorranoService.this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.UpdateTimer,true));
        }
    }

    private void startKillSwitch()
    {
        startService(new Intent(DorranoService.this, killSwitchVPNService.class));
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate() {
        super.onCreate();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                localBroadcastReceiver,
                new IntentFilter(Statics.BROADCAST_VPN_STATE));

        networkChangeBroadcastReceiver = new NetworkChangeBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeBroadcastReceiver, filter);

        // The channel must exist before startForeground on Android O and later, because the
        // notification is posted to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        startForeground(NOTIFICATION_ID, buildNotification());

        // If the VPN is already connected, the waiting loop ends on its first pass and timing
        // starts at once.
        StartTimer();

    }

    /**
     * Low priority, private visibility and no sound or vibration keep the persistent foreground
     * notification quiet.
     */
    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Service is running")
                .setSmallIcon(R.raw.ic_notification)
                .setSound(null)
                .setVibrate(null)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }

    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "VPN",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Service");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {

        unregisterReceiver(networkChangeBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        // Bumping the counter makes any timer thread still waiting for a connection exit.
        timerStarts++;

        try {
            // Failures while stopping the kill-switch service are ignored so that super.onDestroy
            // still runs.
            stopService(new Intent(DorranoService.this, killSwitchVPNService.class));
        }catch (Exception ignored){}

        super.onDestroy();
    }

    private void autoReconnect(final Context context)
    {
        // The new connector replaces Statics.mConn and forwards every OpenVpnService update to
        // Statics.openconnectUpdateUI with this context.
        Statics.mConn = new VPNConnector(context, false)
        {
            @Override
            public void onUpdate(OpenVpnService openVpnService)
            {
                Statics.openconnectUpdateUI(openVpnService,context);
            }
        };

        VpnService.prepare(context);

        // Chooses the start routine from Statics.VPN_TYPE; any other value starts nothing.
        if (Statics.VPN_TYPE == Statics.OPENCONNECT)
            Statics.startOpenconnect(context);
        else if (Statics.VPN_TYPE == Statics.OPENVPN)
            Statics.startOpenvpn(context);
        else if (Statics.VPN_TYPE == Statics.V2RAY)
            Statics.startV2ray(context);
    }
}
