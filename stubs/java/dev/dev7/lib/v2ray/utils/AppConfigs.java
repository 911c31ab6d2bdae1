package dev.dev7.lib.v2ray.utils;

/**
 * Stand-in for the V2Ray engine's configuration constants (the engine is served by no registry):
 * only the connection states that the app reads.
 */
public class AppConfigs {
    public enum V2RAY_STATES {
        V2RAY_CONNECTED,
        V2RAY_CONNECTING,
        V2RAY_DISCONNECTED
    }
}
