/*
 * Each listener loop runs on its own daemon thread, so none keeps the JVM alive, and any
 * IOException silently ends that loop; every socket binds to the loopback address only.
 */
package accountserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The VPN servers that the configs of stubs/server/accounts.properties name, for the tests and
 * the start command: TCP listeners that accept and hold connections (18301 V2Ray, 18302
 * OpenConnect, 18304 OpenVPN over TCP) and a UDP listener that answers each datagram (18303
 * OpenVPN over UDP). Nothing listens on 18309, the unreachable server.
 */
public class VpnListeners {
    public static void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        for (int port : new int[]{18301, 18302, 18304}) {
            ServerSocket server = new ServerSocket();
            server.bind(new InetSocketAddress(local, port));
            daemon(() -> {
                while (true) {
                    Socket client = server.accept();
                    daemon(() -> {
                        // Held open until the engine closes it.
                        while (client.getInputStream().read() >= 0) ;
                        client.close();
                    });
                }
            });
        }
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(local, 18303));
        daemon(() -> {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                udp.receive(packet);
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            }
        });
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void daemon(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
