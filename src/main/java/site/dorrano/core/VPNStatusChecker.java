package site.dorrano.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Process;

public class VPNStatusChecker {

    /**
     * True if any network, not only one owned by this app, carries a VPN transport.
     */
    public static boolean isVpnConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when no VPN network is found or when its owner is not known: the owner's UID is
     * given from Android 10, and only where the system shows it to this app.
     */
    public static String getConnectedVpnPackage(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    // VPN is connected, now get the package name of the app that owns it
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && capabilities.getOwnerUid() != Process.INVALID_UID) {
                        return context.getPackageManager().getNameForUid(capabilities.getOwnerUid());
                    }
                }
            }
        }
        return null;
    }
}
