package stubs;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Shared by the VPN engine stand-ins (stubs/java): opens a connection to the server that a config
 * names, off the calling thread, and reports whether it opened. TCP opens with the handshake; UDP
 * sends one datagram and opens when the server answers. No traffic is tunnelled.
 */
public class ServerLink {
    public interface Listener {
        void onResult(boolean connected);
    }

    private Closeable socket;
    private boolean closed;

    public ServerLink(String host, int port, boolean udp, Listener listener) {
        new Thread(() -> {
            boolean connected;
            Closeable opened = null;
            try {
                if (udp) {
                    DatagramSocket datagramSocket = new DatagramSocket();
                    opened = datagramSocket;
                    datagramSocket.setSoTimeout(5000);
                    datagramSocket.connect(new InetSocketAddress(host, port));
                    datagramSocket.send(new DatagramPacket(new byte[]{1}, 1));
                    datagramSocket.receive(new DatagramPacket(new byte[64], 64));
                } else {
                    Socket tcp = new Socket();
                    opened = tcp;
                    tcp.connect(new InetSocketAddress(host, port), 5000);
                }
                synchronized (this) {
                    socket = opened;
                    connected = !closed;
                }
                if (!connected) opened.close();
            } catch (Exception e) {
                connected = false;
                try {
                    if (opened != null) opened.close();
                } catch (Exception ignored) {
                }
            }
            synchronized (this) {
                if (closed) return;
            }
            listener.onResult(connected);
        }).start();
    }

    public synchronized void close() {
        closed = true;
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
    }
}
