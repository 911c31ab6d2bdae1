package de.blinkt.openvpn.core;

import stubs.ServerLink;

/**
 * Stand-in for the OpenVPN engine's process thread (served by no registry): stop closes the link.
 */
public class OpenVPNThread {
    static ServerLink link;

    public static synchronized void stop() {
        if (link != null) link.close();
        link = null;
        OpenVPNService.status = "NOPROCESS";
    }
}
