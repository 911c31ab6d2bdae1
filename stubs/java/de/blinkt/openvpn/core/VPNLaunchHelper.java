package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;
import stubs.ServerLink;

/**
 * Stand-in for the OpenVPN engine's launcher (served by no registry): connects to the profile's
 * server over its protocol (UDP or TCP) and reports through OpenVPNService.getStatus().
 */
public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        OpenVPNThread.stop();
        OpenVPNService.status = "CONNECTING";
        OpenVPNThread.link = new ServerLink(profile.mServerName, profile.mServerPort, profile.mUseUdp, connected ->
                OpenVPNService.status = connected ? "CONNECTED" : "NOPROCESS");
    }
}
