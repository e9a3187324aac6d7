/*
 * Application object that keeps the Microsoft Live session and clients for other screens, binds to
 * the Google Play in-app billing service at start-up, and offers toast helpers. onCreate calls
 * EnableBilling, which binds. The connection callback then stores mService, caches owned purchases
 * in ownedItems and calls the listener, whose Bound handler uses isPurchased to write or clear the
 * license. Until that callback runs, isPurchased and isBillingAvailable return false.
 */
package uk.co.zenlerix.kps;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.UiThread;

import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.passwordsafe.R;

@EApplication
public class App extends Application {

    public static long TimeOut;
    public static App Current = null;
    /**
     * Request code that the calling activity receives in its result callback after the purchase
     * screen closes.
     */
    public static final int GOOGLE_PLAY_PURCHASE = 1001;
    private  LiveConnectSession mSession;
    private  LiveAuthClient mAuthClient;
    /**
     * Set only by mServiceConn on connect and nulled on disconnect, so it is null before the first
     * connect.
     */
    public static IInAppBillingService mService;
    private BillingListener listener;
    /**
     * Written once per connection, so isPurchased does not see a later purchase until the service
     * reconnects.
     */
    private Bundle ownedItems;


    @Override
    public void onCreate() {
        super.onCreate();
        Current = this;
        EnableBilling();
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        UnbindBilling();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public LiveAuthClient getAuthClient() {
        return mAuthClient;
    }

    public LiveConnectClient getConnectClient() {
        return mConnectClient;
    }

    public LiveConnectSession getSession() {
        return mSession;
    }


    public void setAuthClient(LiveAuthClient client){
        this.mAuthClient = client;
    }


    public void setConnectClient(LiveConnectClient client){
        this.mConnectClient = client;
    }

    private LiveConnectClient mConnectClient;

    public void setSession(LiveConnectSession session) {
        this.mSession = session;
    }


    /**
     * Once bound, the license is written if the license product is in the owned list and cleared
     * otherwise, so losing the purchase removes the license at the next start.
     */
    private void EnableBilling() {
        BindBilling(new BillingListener() {
            @Override
            public void Bound() {
                Log.d("Billing", "Connected");

                //if purchased then write a license, otherwise clear it
                if (isPurchased("zenlerix_license_v3")) {
                    Utils.writeLicense(App.this);
                } else {
                    Utils.clearLicense(App.this);
                }
            }

            @Override
            public void Disconnected() {
                Log.d("Billing", "Disconnected");
            }

            @Override
            public void Error(String message) {
                Log.d("Billing Error", "Billing:" + message);
            }
        });
    }

    public boolean isBillingAvailable() {
        boolean success = false;
        try {
            // Needs a bound service and result 0 (OK) for billing API version 3 with in-app items;
            // a remote failure gives false.
            if ((mService != null) && (mService.isBillingSupported(3, this.getPackageName(), "inapp") == 0))
                success = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return success;
    }

    protected void BindBilling(BillingListener listener) {
        this.listener = listener;

        try {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            List<ResolveInfo> intentServices = this.getPackageManager().queryIntentServices(serviceIntent, 0);
            // Binding is attempted only if some Play Store service answers the bind action;
            // otherwise the listener gets BillingUnavailable.
            if (!intentServices.isEmpty())
                this.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            else
                if (listener != null)
                    listener.Error(getString(R.string.BillingUnavailable));
        } catch (Exception e) {
            listener.Error(getString(R.string.BillingAttachError));
            Toast.makeText(this, getString(R.string.BillingAttachError), Toast.LENGTH_LONG).show();
        }
    }

    protected void UnbindBilling() {
        if (mServiceConn != null) unbindService(mServiceConn);
    }

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            listener.Disconnected();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            try {
                // Purchases are fetched before Bound so that the listener's isPurchased check sees
                // them; if the call throws, Bound is skipped and Error gets the message.
                ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

                listener.Bound();

            } catch (RemoteException e) {
                e.printStackTrace();
                listener.Error(e.getMessage());
            }

        }
    };

    public void startPurchase(Activity activity, String productCode) {
        try {
            // The BUY_INTENT in the reply starts the Play purchase screen; an exception, such as
            // from an unbound service, is only printed.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), productCode, "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    GOOGLE_PLAY_PURCHASE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only if the cached response code is 0 and the id is in INAPP_PURCHASE_ITEM_LIST; a null
     * cache, another code or a missing list gives false. Example: with list [x, y] and id y, the
     * match comes on the second pass and the loop stops.
     */
    public boolean isPurchased(String productCode){
        boolean result = false;

        if (ownedItems != null) {
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (ownedSkus != null) {
                    for (String sku : ownedSkus) {
                        if (sku.equals(productCode)) {
                            Log.d("BILLING", productCode + " is purchased");
                            result = true;
                            break;
                        }
                    }
                    if (!result) {
                        Log.d("BILLING", productCode + " is NOT purchased");
                    }
                }

            } else {
                Log.d("BILLING", productCode + " is NOT purchased");
            }
        }

        return result;
    }

 /*
    *Listener to billing events
  */

    public interface BillingListener {
        /**
         * Bound follows the caching of owned items, Disconnected follows the clearing of mService,
         * and Error gets a resource string or an exception message.
         */
        void Bound();
        void Disconnected();
        void Error(String message);
    }

    @UiThread
    public void ShowDatabaseError(String walletName){
        // Uses the static Current as context, so onCreate must have run first.
        Toast.makeText(App.Current,"Database Corruption Detected in \n" + walletName,Toast.LENGTH_LONG).show();
    }

    @UiThread
    public void Toast(String s) {
        Toast.makeText(this,s,Toast.LENGTH_LONG).show();
    }

    public void Toast(int stringRID){
        // Goes through Toast(String), so in App_ this overload is also posted to the main thread.
        Toast(getString(stringRID));
    }

}
