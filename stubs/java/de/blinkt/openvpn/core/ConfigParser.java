package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine's config parser (served by no registry): reads the first
 * "remote host [port] [proto]" and the "port" and "proto" lines of an .ovpn config.
 */
public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private String host;
    private String port, proto;

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "remote":
                    if (words.length < 2) throw new ConfigParseError("remote without a host");
                    // Later remote lines are skipped here, keeping one server, where the library
                    // keeps each remote as a connection of the profile.
                    if (host != null) break;
                    host = words[1];
                    if (words.length > 2) port = words[2];
                    if (words.length > 3) proto = words[3];
                    break;
                case "port":
                    if (port == null && words.length > 1) port = words[1];
                    break;
                case "proto":
                    if (proto == null && words.length > 1) proto = words[1];
                    break;
                default:
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile();
        profile.mServerName = host;
        if (port != null) {
            try {
                profile.mServerPort = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                throw new ConfigParseError("port is not a number: " + port);
            }
        }
        if (proto != null) profile.mUseUdp = proto.startsWith("udp");
        return profile;
    }
}
