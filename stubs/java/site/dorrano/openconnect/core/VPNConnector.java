package site.dorrano.openconnect.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OpenConnect engine's service connector (served by no registry): holds the
 * running OpenVpnService in service and calls onUpdate on the main thread at each state change.
 */
public abstract class VPNConnector {
    static final List<VPNConnector> connectors = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OpenVpnService service;

    public VPNConnector(Context context, boolean isActivity) {
        synchronized (connectors) {
            connectors.add(this);
            service = OpenVpnService.running;
        }
    }

    public abstract void onUpdate(OpenVpnService service);

    static void updateAll(OpenVpnService service) {
        synchronized (connectors) {
            for (VPNConnector connector : connectors) {
                connector.service = service;
                mainHandler.post(() -> connector.onUpdate(service));
            }
        }
    }
}
