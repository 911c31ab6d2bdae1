package site.dorrano.openconnect;

import java.util.UUID;

/**
 * Stand-in for the OpenConnect engine's profile (served by no registry): the server it connects
 * to and its id.
 */
public class VpnProfileOpenconnect {
    public final String host;
    public final int port;
    private final UUID uuid = UUID.randomUUID();

    public VpnProfileOpenconnect(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public UUID getUUID() {
        return uuid;
    }
}
