/*
 * Receives a database file over one TCP connection in the background and installs it as the
 * current wallet's database. The task listens on the given port for up to five seconds and streams
 * every received byte into "wifiRestore.db" in the app's database directory. It then opens that
 * file with DataHelper to check it, and replaces the wallet file only if the check passes.
 * Progress strings and the final eOperationStatus go to the IAsyncEventManager on the UI thread.
 */
package uk.co.zenlerix.kps.backup.wifi;

import android.content.Context;
import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import uk.co.zenlerix.kps.IAsyncEventManager;
import uk.co.zenlerix.kps.backup.eOperationStatus;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

public class asyncWifiReceive extends AsyncTask<Void, String, eOperationStatus> {

    // Dependencies
    private final Context context;
    /**
     * Gets each progress string twice, first through BeforeProgressUpdate and then through
     * AfterProgressUpdate, and gets the final status after the task ends.
     */
    private final IAsyncEventManager eventManager;
    private final int port;

    public asyncWifiReceive(Context context, IAsyncEventManager eventManager, int port) {
        this.context = context;
        this.eventManager = eventManager;
        this.port = port;
    }

    @Override
    protected eOperationStatus doInBackground(Void... arg0) {
        return ReceiveFile();
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Each publishProgress call in this class passes exactly one string, so only the first
        // element is read.
        eventManager.BeforeProgressUpdate(progress[0]);
        eventManager.AfterProgressUpdate(progress[0]);
    }

    @Override
    protected void onPostExecute(eOperationStatus result) {
        eventManager.AfterPostExecute(result);
    }

    private eOperationStatus ReceiveFile() {

        publishProgress(context.getString(R.string.bk_Wifi_Wait));

        try {
            // Create a server socket and wait for client connections.
            ServerSocket s = new ServerSocket(port);
            // accept waits at most 5000 ms, so a sender that never connects ends the task with
            // TIMEOUT instead of blocking the worker thread.
            s.setSoTimeout(5000);
            // The restore is requested once the socket listens, so a quick sender is not refused.
            eventManager.BeforeDoInBackground(null);
            Socket client = null;
            try {
                client = s.accept();
            } catch (SocketTimeoutException e) {
                // Closing the listener frees the port so a later receive can bind to it again.
                if (!s.isClosed()) {
                    s.close();
                }
                publishProgress(context.getString(R.string.bk_Wifi_Timeout));
                return eOperationStatus.TIMEOUT;
            }

            publishProgress(context.getString(R.string.bk_Wifi_Connected));

            // Save the received file.
            InputStream is = client.getInputStream();
            FileOutputStream fos = new FileOutputStream(context.getDatabasePath("wifiRestore.db"));
            DataOutputStream bw = new DataOutputStream(fos);

            // Buffer to the output file.
            byte[] buffer = new byte[4096];
            int Total = 0;
            int read;

            // The loop runs until read returns -1, which happens when the sender closes its side;
            // the file holds everything sent up to then.
            while ((read = is.read(buffer)) > 0) {
                bw.write(buffer, 0, read);
                Total += read;

                // The count is cumulative; for example, after three full 4096-byte reads the
                // message shows 12288.
                publishProgress(String.format(context.getString(R.string.bk_Wifi_BytesReceived), String.valueOf(Total)));
            }
            bw.close();

            if (!s.isClosed()) {
                s.close();
            }

            // Test the validity of the received database.
            DataHelper.CloseCurrent();
            // The received file is opened on its own as a database so that an incomplete or
            // foreign file is caught before it replaces the wallet.
            DataHelper test = new DataHelper(context, "wifiRestore.db", true);
            if (test.Exists() && test.isValid()) {
                publishProgress(context.getString(R.string.bk_Wifi_Transferred));

                DataHelper.CloseCurrent();
                // The target path comes from the wallet name stored in preferences plus the wallet
                // extension.
                File OldFile = context.getDatabasePath(Wallet.getWalletNameWithExtension(PrefsHelper.Current(context).getWalletName()));
                File currentDB = context.getDatabasePath("wifiRestore.db");

                // The old wallet file is deleted and the received file is renamed into its place;
                // either call returning false gives FAILURE, and only both succeeding gives
                // SUCCESS.
                return (!OldFile.delete())
                        ? eOperationStatus.FAILURE
                        : (!currentDB.renameTo(OldFile)) ? eOperationStatus.FAILURE : eOperationStatus.SUCCESS;
            } else {
                // Delete the restored database.
                test.Delete();
                return eOperationStatus.FAILURE;
            }

        } catch (Exception e) {
            // Any I/O or database error during listening, copying or swapping ends the task with
            // FAILURE.
            e.printStackTrace();
            return eOperationStatus.FAILURE;
        }
    }
}
