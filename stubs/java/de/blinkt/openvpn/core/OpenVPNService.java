package de.blinkt.openvpn.core;

/**
 * Stand-in for the OpenVPN engine's service (served by no registry): only its status.
 */
public class OpenVPNService {
    static volatile String status = "NOPROCESS";

    public static String getStatus() {
        return status;
    }
}
