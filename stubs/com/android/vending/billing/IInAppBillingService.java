// Stand-in for the Play Store's in-app billing service interface (IInAppBillingService). The service it hands out
// always answers unpaid: billing is unavailable (3), there are no purchases, and no buy intent is given.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub implements IInAppBillingService {

        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;

        /**
         * The binder is ignored, even when null, and fixed answers come back, whereas the
         * AIDL-generated Stub returns null for a null binder and otherwise forwards calls to the
         * Play Store.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            return new IInAppBillingService() {
                @Override
                public int isBillingSupported(int apiVersion, String packageName, String type) {
                    return RESULT_BILLING_UNAVAILABLE;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle b = new Bundle();
                    b.putInt("RESPONSE_CODE", RESULT_OK);
                    b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    return b;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                           String developerPayload) {
                    Bundle b = new Bundle();
                    b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                    return b;
                }
            };
        }
    }
}
