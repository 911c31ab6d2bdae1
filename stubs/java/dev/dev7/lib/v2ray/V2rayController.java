package dev.dev7.lib.v2ray;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;

import dev.dev7.lib.v2ray.utils.AppConfigs.V2RAY_STATES;
import stubs.ServerLink;

/**
 * Stand-in for the V2Ray engine (served by no registry), with only the members the app calls.
 * It reads the server of the config's first outbound (settings.vnext or settings.servers) and
 * reports connected once a TCP connection to it opens; a config without a server, or a server
 * that can't be reached, ends disconnected.
 */
public class V2rayController {
    private static volatile V2RAY_STATES state = V2RAY_STATES.V2RAY_DISCONNECTED;
    private static ServerLink link;

    public static void init(Context context, int iconResId, String appName) {
    }

    /**
     * remark and blockedApplications are unused here, whereas the library keeps the listed apps
     * out of its tunnel.
     */
    public static synchronized void StartV2ray(Context context, String remark, String config, ArrayList<String> blockedApplications) {
        StopV2ray(context);
        try {
            JSONObject settings = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings");
            JSONObject server = (settings.has("vnext") ? settings.getJSONArray("vnext") : settings.getJSONArray("servers")).getJSONObject(0);
            state = V2RAY_STATES.V2RAY_CONNECTING;
            link = new ServerLink(server.getString("address"), server.getInt("port"), false, connected ->
                    state = connected ? V2RAY_STATES.V2RAY_CONNECTED : V2RAY_STATES.V2RAY_DISCONNECTED);
        } catch (Exception e) {
            state = V2RAY_STATES.V2RAY_DISCONNECTED;
        }
    }

    public static synchronized void StopV2ray(Context context) {
        state = V2RAY_STATES.V2RAY_DISCONNECTED;
        if (link != null) link.close();
        link = null;
    }

    public static V2RAY_STATES getConnectionState() {
        return state;
    }
}
