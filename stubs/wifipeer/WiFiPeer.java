// Replacement for the other device of the WiFi backup (the desktop or phone that takes and gives
// backups): a small peer on 127.0.0.1 only. Like the other device, it is set to the app's WiFi port,
// but listens for UDP datagrams on its own port, as both cannot hold one port on one machine.
// "LOCATE" is answered once with "backupto:127.0.0.1" to the app's port, where the peer then takes
// the database over TCP into its store file; on "RESTORE" it connects once to the app's port and
// sends the store file. A run points the app's broadcasts at it with the system property
// wifi.broadcast=127.0.0.1:<getPort()>.
package wifipeer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WiFiPeer implements Closeable {
    /** How long the peer waits for the app to connect after answering LOCATE. */
    private static final int WAIT_MS = 5000;

    private final File store;
    private final int appPort;
    private final DatagramSocket udp;
    private final Thread thread;

    /** Starts the peer on a free UDP port of 127.0.0.1 for the app's WiFi port; received databases go into store. */
    public WiFiPeer(File store, int appPort) throws IOException {
        this.store = store;
        this.appPort = appPort;
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        thread = new Thread(this::serve, "wifi-peer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return udp.getLocalPort();
    }

    public File getStore() {
        return store;
    }

    private void serve() {
        byte[] buf = new byte[64];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), "UTF-8").trim();
                if (msg.equals("LOCATE"))
                    take();
                else if (msg.equals("RESTORE"))
                    give();
            } catch (Exception e) {
                // closed, or one exchange failed: wait for the next message
            }
        }
    }

    /** Answers LOCATE once, then stores what the app sends to the app's port. */
    private void take() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        byte[] answer = ("backupto:" + loopback.getHostAddress()).getBytes("UTF-8");
        try (ServerSocket server = new ServerSocket(appPort, 1, loopback)) {
            server.setSoTimeout(WAIT_MS);
            udp.send(new DatagramPacket(answer, answer.length, loopback, appPort));
            try (Socket s = server.accept(); InputStream in = s.getInputStream();
                 OutputStream out = new FileOutputStream(store)) {
                copy(in, out);
            }
        }
    }

    /** Connects once to the app's port and sends the store file. */
    private void give() throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), appPort);
             OutputStream out = s.getOutputStream(); InputStream in = new FileInputStream(store)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0)
            out.write(b, 0, n);
    }

    @Override
    public void close() {
        udp.close();
    }
}
