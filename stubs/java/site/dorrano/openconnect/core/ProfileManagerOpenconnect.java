package site.dorrano.openconnect.core;

import android.content.Context;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import site.dorrano.openconnect.VpnProfileOpenconnect;

/**
 * Stand-in for the OpenConnect engine's profile store (served by no registry). A config is the
 * server's address, "host", "host:port" or "https://host[:port]/..."; the port is 443 when none
 * is given.
 */
public class ProfileManagerOpenconnect {
    static final Map<String, VpnProfileOpenconnect> profiles = new HashMap<>();

    public static void init(Context context) {
    }

    public static synchronized VpnProfileOpenconnect create(String config) {
        String address = config == null ? "" : config.trim();
        URI uri = URI.create(address.contains("://") ? address : "https://" + address);
        VpnProfileOpenconnect profile = new VpnProfileOpenconnect(uri.getHost(), uri.getPort() < 0 ? 443 : uri.getPort());
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }
}
