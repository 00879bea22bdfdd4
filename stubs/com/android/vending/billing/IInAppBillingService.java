// Stand-in for the Play Store in-app billing service interface (normally generated from
// IInAppBillingService.aidl), which cannot be had here. Only the calls StoreManager makes.
// Stub.asInterface() returns, for any binder (also null), a local service that answers as
// if nothing is bought and billing is unavailable for buying; only a test's own call to
// Stub.setOwnedForTest(String) makes it report an item as owned.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type,
                        String continuationToken) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type,
                         Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /** Billing response code: the billing API is unavailable. */
        private static final int BILLING_UNAVAILABLE = 3;

        private static volatile String sOwnedSku = null;

        public Stub() {
        }

        /**
         * For tests only: makes getPurchases report {@code sku} as owned; null clears it so
         * nothing is owned (the default).
         */
        public static void setOwnedForTest(String sku) {
            sOwnedSku = sku;
        }

        /**
         * Ignores obj, even when it is null, and always returns a new local object; the
         * AIDL-generated asInterface returns null for a null binder and otherwise wraps the remote
         * service.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // A plain object, not a Binder, so it can be made without Binder's native code.
        private static final class Unpaid implements IInAppBillingService {

            @Override
            public IBinder asBinder() {
                return null;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                                       String continuationToken) {
                ArrayList<String> items = new ArrayList<String>();
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                String owned = sOwnedSku;
                if (owned != null) {
                    items.add(owned);
                    data.add("{\"productId\":" + JSONObject.quote(owned)
                            + ",\"purchaseToken\":\"test\"}");
                    signatures.add("");
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return b;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                        Bundle skusBundle) {
                // DETAILS_LIST is always empty, whatever SKUs are asked for, while the real
                // service lists their details.
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return b;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                                       String type, String developerPayload) {
                // Always refuses with BILLING_UNAVAILABLE and gives no BUY_INTENT, where the real
                // service returns a purchase intent.
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                return b;
            }
        }
    }
}
