// Replacement for the other device of the WiFi backup (the desktop or phone that takes and gives
// backups): a small peer on 127.0.0.1 only. It listens for UDP datagrams on its own port; "LOCATE"
// is answered with "backupto:127.0.0.1" to the sender's port, where the peer then takes the database
// over TCP into its store file; on "RESTORE" it connects to the sender's port and sends the store
// file. A run points the app's broadcasts at it with the system property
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
import java.net.SocketTimeoutException;

public class WiFiPeer implements Closeable {
    /** The app binds its own socket just after broadcasting, so the peer retries for a while. */
    private static final int TRIES = 25, PAUSE_MS = 200;

    private final File store;
    private final DatagramSocket udp;
    private final Thread thread;

    /** Starts the peer on a free UDP port of 127.0.0.1; received databases go into store. */
    public WiFiPeer(File store) throws IOException {
        this.store = store;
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
                    take(p.getPort());
                else if (msg.equals("RESTORE"))
                    give(p.getPort());
            } catch (Exception e) {
                // closed, or one exchange failed: wait for the next message
            }
        }
    }

    /** Answers LOCATE until the app connects on its port, then stores what it sends. */
    private void take(int port) throws IOException, InterruptedException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        byte[] answer = ("backupto:" + loopback.getHostAddress()).getBytes("UTF-8");
        try (ServerSocket server = new ServerSocket(port, 1, loopback)) {
            server.setSoTimeout(PAUSE_MS);
            for (int i = 0; i < TRIES; i++) {
                udp.send(new DatagramPacket(answer, answer.length, loopback, port));
                try (Socket s = server.accept(); InputStream in = s.getInputStream();
                     OutputStream out = new FileOutputStream(store)) {
                    copy(in, out);
                    return;
                } catch (SocketTimeoutException e) {
                    // not connected yet: answer again
                }
            }
        }
    }

    /** Connects to the app's port once it listens and sends the store file. */
    private void give(int port) throws IOException, InterruptedException {
        for (int i = 0; i < TRIES; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
                 OutputStream out = s.getOutputStream(); InputStream in = new FileInputStream(store)) {
                copy(in, out);
                return;
            } catch (java.net.ConnectException e) {
                Thread.sleep(PAUSE_MS);
            }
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
