package de.blinkt.openvpn;

import android.content.Context;

import java.util.HashSet;

/**
 * Stand-in for the OpenVPN engine's profile (served by no registry): the fields the app sets and
 * the server that ConfigParser read.
 */
public class VpnProfile {
    public String mName, mProfileCreator, mUsername, mPassword, mDNS1, mDNS2;
    public boolean mOverrideDNS, mAllowedAppsVpnAreDisallowed;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public String mServerName;
    public int mServerPort = 1194;
    public boolean mUseUdp = true;

    /**
     * R.string.no_error_found when the profile names a server, else the resource id of the error.
     */
    public int checkProfile(Context context) {
        // Only a missing server name fails here, while the library's check also covers keys and
        // certificates.
        if (mServerName == null || mServerName.isEmpty()) return R.string.no_remote_defined;
        return R.string.no_error_found;
    }
}
