package site.dorrano.openconnect.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import site.dorrano.openconnect.VpnProfileOpenconnect;
import stubs.ServerLink;

/**
 * Stand-in for the OpenConnect engine's VPN service (served by no registry). Started with the
 * app.openconnect.UUID extra of a profile from ProfileManagerOpenconnect, it opens a TCP
 * connection to the profile's server: state 5 once it opens, 6 when it can't or is stopped.
 */
public class OpenVpnService extends Service {
    public static final int CONNECTING = 2, CONNECTED = 5, DISCONNECTED = 6;
    static OpenVpnService running;

    private volatile int state = DISCONNECTED;
    private ServerLink link;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfileOpenconnect profile = ProfileManagerOpenconnect.profiles.get(intent.getStringExtra("app.openconnect.UUID"));
        synchronized (this) {
            if (link != null) link.close();
            link = null;
            running = this;
            if (profile == null || profile.host == null) {
                setState(DISCONNECTED);
            } else {
                setState(CONNECTING);
                link = new ServerLink(profile.host, profile.port, false, connected -> setState(connected ? CONNECTED : DISCONNECTED));
            }
        }
        return START_NOT_STICKY;
    }

    private void setState(int newState) {
        state = newState;
        VPNConnector.updateAll(this);
    }

    public int getConnectionState() {
        return state;
    }

    public synchronized void stopVPN() {
        if (link != null) link.close();
        link = null;
        setState(DISCONNECTED);
    }

    public void startActiveDialog(Context context) {
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
