/*
 * Finds a backup receiver on the local network and streams the current wallet database file to it
 * over TCP. doInBackground binds a UDP socket to the configured Wi-Fi port, broadcasts LOCATE, and
 * waits up to 5 seconds for a reply of the form backupto:host. sendFile then connects to that host
 * on the same port and copies the file. Progress strings reach the event manager's
 * BeforeProgressUpdate, and onPostExecute records the backup time on SUCCESS before passing the
 * status to AfterPostExecute.
 */
package uk.co.zenlerix.kps.backup.wifi;

import android.content.Context;
import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import uk.co.zenlerix.kps.IAsyncEventManager;
import uk.co.zenlerix.kps.backup.eOperationStatus;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

public class asyncWifi extends AsyncTask<Void, String, eOperationStatus> {

	private Context context;
	private IAsyncEventManager eventManager;

	public asyncWifi(Context context, IAsyncEventManager eventManager) {
		this.context = context;
		this.eventManager = eventManager;
	}

	@Override
	protected eOperationStatus doInBackground(Void... params) {
		eOperationStatus finalresult;

		publishProgress(context.getString(R.string.bk_Wifi_Wait));

		DatagramSocket serverSocket = null;
		DatagramPacket receivePacket;
		// A reply is read into 50 bytes, and a longer datagram is cut to that length by
		// DatagramSocket.receive.
		byte[] receiveData = new byte[50];

		try {
			// Listen before broadcasting, so a quick response is not lost
			serverSocket = new DatagramSocket(WalletPrefsHelper
					.Current(context).getWiFiPort());

			// Broadcast a request to locate a receiver
			WiFi ww = new WiFi(context);
			ww.sendBroadCast("LOCATE",
					WalletPrefsHelper.Current(context).getWiFiPort(),
					WalletPrefsHelper.Current(context).getWiFiPort());

			receivePacket = new DatagramPacket(receiveData, receiveData.length);

			// Wait 5 seconds for a response
			serverSocket.setSoTimeout(5000);
			// If no reply arrives within 5 seconds, the SocketTimeoutException is caught by the
			// general handler below, giving FAILURE; TIMEOUT can only come from sendFile.
			serverSocket.receive(receivePacket);

			String sentence = new String(receivePacket.getData(), 0, receivePacket.getLength());
			serverSocket.close();

			// if not a valid response then error
			String[] split = sentence.split(":");
			if (split[0].equalsIgnoreCase("backupto")) {
				finalresult = sendFile(split[1], WalletPrefsHelper
						.Current(context).getWiFiPort());
			} else {
				finalresult = eOperationStatus.FAILURE;
			}
		} catch (Exception ex) {
			if (serverSocket != null && !serverSocket.isClosed()) {
				serverSocket.close();
			}

			finalresult = eOperationStatus.FAILURE;
		}

		return finalresult;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		eventManager.BeforeProgressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(eOperationStatus result) {
		if (result == eOperationStatus.SUCCESS) {
			WalletPrefsHelper.Current(context).setLastWifiBackup(
					Calendar.getInstance().getTimeInMillis());
		}

		eventManager.AfterPostExecute(result);
	}

	private eOperationStatus sendFile(String address, int port) {
		eOperationStatus result;

		try {
			Socket socket = new Socket(address, port);
			socket.setSoTimeout(5000);
			OutputStream os = socket.getOutputStream();

			int read;
			byte buffer[];

			DataHelper.CloseCurrent();
			// Open the wallet database file
			FileInputStream fis = new FileInputStream(context.getDatabasePath(
					Wallet.getWalletNameWithExtension(PrefsHelper
							.Current(context).getWalletName())));

			DataInputStream dis = new DataInputStream(fis);

			int Total = 0;
			buffer = new byte[4096];
			// The file is copied in 4096-byte reads with a running total; reads of 4096, 4096 and
			// 100 bytes report 4096, 8192 and 8292.
			while ((read = dis.read(buffer)) > 0) {
				os.write(buffer, 0, read);
				Total += read;
				publishProgress(String.format(
						context.getString(R.string.bk_Wifi_BytesReceived),
						String.valueOf(Total)));
			}

			dis.close();
			// Closing a socket's output stream also closes the socket.
			os.close();
			publishProgress(context.getString(R.string.bk_Wifi_Transferred));
			result = eOperationStatus.SUCCESS;
		} catch (SocketTimeoutException ex) {
			publishProgress(context.getString(R.string.bk_Wifi_Timeout));
			result = eOperationStatus.TIMEOUT;
		} catch (Exception ex) {
			ex.printStackTrace();
			result = eOperationStatus.FAILURE;
		}

		return result;
	}
}
