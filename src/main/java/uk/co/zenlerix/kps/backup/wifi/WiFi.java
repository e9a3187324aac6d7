package uk.co.zenlerix.kps.backup.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import uk.co.zenlerix.kps.helpers.Utils;

/**
 * Sends UDP broadcasts on the WiFi network, used to find the device that takes or gives a backup.
 * <p>
 * The broadcast address comes from the WiFi connection's DHCP details. When the system property
 * "wifi.broadcast" is set, the message goes to that address instead ("host" or "host:port", the
 * port replacing the one passed in), so a run can keep all traffic on 127.0.0.1.
 */
public class WiFi {

    public static final String BROADCAST_PROPERTY = "wifi.broadcast";

    private Context context;

    public WiFi(Context context) {
        this.context = context;
    }

    /**
     * Broadcasts the message to the given port. The datagram is sent from localPort when that port
     * is free, otherwise (the caller already listens on it) from any free port. Does nothing when
     * there is no address to send to. Runs on the caller's thread (not the UI thread).
     */
    public void sendBroadCast(String message, long port, long localPort) {
        DatagramSocket socket = null;
        try {
            InetAddress address;
            int destPort = (int) port;

            String override = System.getProperty(BROADCAST_PROPERTY);
            if (override != null && override.length() > 0) {
                int colon = override.lastIndexOf(':');
                if (colon > 0) {
                    destPort = Integer.parseInt(override.substring(colon + 1).trim());
                    override = override.substring(0, colon);
                }
                address = InetAddress.getByName(override.trim());
            } else {
                address = getBroadcastAddress();
                if (address == null) {
                    Utils.Log("WiFi", "No WiFi connection, nothing broadcast");
                    return;
                }
            }

            try {
                // No address reuse: a listener already on localPort keeps it, and the message
                // goes from a free port instead.
                socket = new DatagramSocket((int) localPort);
            } catch (Exception e) {
                socket = new DatagramSocket();
            }
            socket.setBroadcast(true);

            byte[] data = message.getBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length, address, destPort);
            socket.send(packet);
        } catch (Exception e) {
            Utils.Log("WiFi", "Broadcast failed: " + e.getMessage());
        } finally {
            if (socket != null && !socket.isClosed())
                socket.close();
        }
    }

    /**
     * The broadcast address of the WiFi network: (ip & mask) | ~mask, or null when not connected.
     */
    private InetAddress getBroadcastAddress() throws Exception {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null)
            return null;
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0)
            return null;

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo holds the address with its first byte lowest.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
}
