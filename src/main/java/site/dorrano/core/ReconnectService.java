/*
 * Keeps asking local listeners to reconnect the VPN while none is up. Each start sends one
 * AutoReconnect broadcast. If auto reconnect is selected and AUTO_RECONNECT_IS_ON is true, it
 * clears that flag and runs a worker that rebroadcasts every 15 seconds until isConnected or
 * AUTO_RECONNECT_EXIT becomes true. While the flag is false, later starts launch no second worker.
 * The worker restores the flag and stops the service when it ends.
 */
package site.dorrano.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ReconnectService extends Service {
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // When a VPN is already up or the receiver has asked reconnection to stop, nothing is
        // sent, and the service still returns START_STICKY.
        if(!VPNStatusChecker.isVpnConnected(this) && !Statics.AUTO_RECONNECT_EXIT){
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.AutoReconnect, true));
            // Rechecked right after the broadcast, because listeners may already have brought a
            // VPN up.
            if(!VPNStatusChecker.isVpnConnected(this)){
                Statics.isConnected = false;
                if(Statics.IS_AUTO_RECONNECT_SELECTED && Statics.AUTO_RECONNECT_IS_ON){
                    Statics.AUTO_RECONNECT_IS_ON = false;
                    new Thread(() -> {
                        Log.d("VPN", "Thread Started");
                        // The loop also ends if AUTO_RECONNECT_IS_ON is set back to true
                        // elsewhere.
                        while (!Statics.isConnected && !Statics.AUTO_RECONNECT_IS_ON && !Statics.AUTO_RECONNECT_EXIT) {
                            // Fifteen one-second waits make a 15-second gap between broadcasts
                            // while the stop flags are checked each second.
                            for (int i = 0; i < 15; i++) {
                                if(Statics.isConnected || Statics.AUTO_RECONNECT_EXIT){
                                    Statics.AUTO_RECONNECT_IS_ON = true;
                                    stopSelf();
                                    Log.d("VPN", "Thread Stopped");
                                    return;
                                }
                                try {
                                    synchronized (ReconnectService.class) {
                                        // A timed wait on the class monitor, so a notify on
                                        // ReconnectService.class would wake it before the second
                                        // is up.
                                        ReconnectService.class.wait(1000);
                                    }
                                } catch (Exception ignore) {}
                            }
                            try {
                                Log.d("VPN", "Thread is Running");
                                if(!Statics.AUTO_RECONNECT_EXIT){
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.AutoReconnect, true));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Restored so a later service start can launch a new worker.
                        Statics.AUTO_RECONNECT_IS_ON = true;
                        Log.d("VPN", "Thread Stopped");
                        stopSelf();
                    }).start();
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
