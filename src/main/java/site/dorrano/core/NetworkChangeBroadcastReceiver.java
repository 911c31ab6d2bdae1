/*
 * Listens for broadcasts, checks whether any network with VPN transport exists, and reports the
 * result to local listeners on Statics.BROADCAST_VPN_STATE. When auto reconnect or kill switch is
 * selected and the VPN is gone, it either sends one kill-switch start message or schedules a
 * delayed ReconnectService start. When a VPN is present, it sets AUTO_RECONNECT_EXIT so
 * ReconnectService's loop stops. All shared state is in static Statics flags, which
 * ReconnectService also reads and writes.
 */
package site.dorrano.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkChangeBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // When neither feature is selected, only the disconnected state is reported, in the else
        // branch below.
        if(Statics.IS_AUTO_RECONNECT_SELECTED || Statics.IS_KILL_SWITCH_SELECTED){//Checking If Auto reconnect/Kill Switch is Enables
            if(!VPNStatusChecker.isVpnConnected(context)){//If not Connected
                Statics.isConnected = false;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.SetDisconnected, true));
                if(Statics.IS_KILL_SWITCH_SELECTED){//If kill switch is enabled
                    Log.d("VPN", "Kill Switch Start");
                    // KILL_SWITCH_IS_ON is a one-shot guard. It is cleared before sending, so
                    // repeated network events send StartKillSwitch once until something sets it
                    // back to true.
                    if(Statics.KILL_SWITCH_IS_ON){
                        Statics.KILL_SWITCH_IS_ON = false;
                        Log.d("VPN", "Kill Switch Started");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.StartKillSwitch, true));
                    }
                    Log.d("VPN", "Kill Switch End");
                }else if(Statics.IS_AUTO_RECONNECT_SELECTED && Statics.AUTO_RECONNECT_IS_ON){
                    // Cleared so that ReconnectService and its worker, which both stop when this
                    // flag is true, may run.
                    Statics.AUTO_RECONNECT_EXIT = false;
                    new Thread(() -> {
                        try {
                            // Waits 3 seconds off the receiver's thread and then rechecks, so a
                            // VPN that returns quickly does not start the service.
                            Thread.sleep(3000);
                        } catch (InterruptedException ignore) {}
                        if(!VPNStatusChecker.isVpnConnected(context)){
                            context.startService(new Intent(context, ReconnectService.class));
                        }
                    }).start();
                }
            }else{
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.CheckConnected, true));
                // The reconnect worker sees this flag at its next one-second check and exits.
                Statics.AUTO_RECONNECT_EXIT = true;
            }
        }else{//if disable
            if(!VPNStatusChecker.isVpnConnected(context)){//If not connected
                Statics.isConnected = false;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Statics.BROADCAST_VPN_STATE).putExtra(BroadcastNames.SetDisconnected, true));
            }
        }
    }
}
