/*
 * Wraps the Google Play in-app billing service (AIDL API version 3) in a process-wide singleton.
 * onCreate binds to the billing service and registers for purchase-update broadcasts. Once
 * connected, the service reference is stored and owned purchases are queried, and each query
 * result updates the premium flag in PrefsUtil. purchaseItem starts the Play purchase screen from
 * an Activity, and onDestroy unbinds and unregisters. The service reference arrives
 * asynchronously, so calls that use it work only after the connection callback and before
 * disconnection.
 */
package com.pellaria.safelock.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.pellaria.safelock.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreManager {

    private static final String TAG = "StoreManager";

    public static final String SKU_PREMIUM = "premium";

    /**
     * Request code for startIntentSenderForResult; the launching Activity's onActivityResult sees
     * the purchase result under this code.
     */
    public static final int RQ_CODE = 1001;

    /**
     * Developer payload sent with every buy intent; Play returns it in the purchase data under
     * developerPayload.
     */
    public static final String PAYLOAD = "LUKEIMYOURFATHER";

    /**
     * Holds the Context from the first getInstance call for the life of the process.
     */
    private static StoreManager mManager = null;

    /**
     * Set on connection and cleared on disconnection; null until the bind completes.
     */
    IInAppBillingService mService;

    /**
     * Play broadcasts this action when purchases change outside the app's own purchase flow.
     */
    IntentFilter promoFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

    /**
     * Every connection starts both the SKU details query and the owned-items refresh, so the
     * premium flag is re-derived each time the service binds.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            loadAvailablePurchases();
            getPurchasedItems();
        }

    };

    private BroadcastReceiver promoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive before binding finishes, so the refresh waits for a live
            // service.
            if ( mService != null ) {
                getPurchasedItems();
            }
        }

    };

    Context mContext;

    private StoreManager(Context context) {
        mContext = context;
    }

    /**
     * Later calls return the existing instance and ignore their context. The check is not
     * synchronized, so it relies on being called from one thread.
     */
    public static StoreManager getInstance(Context context) {
        if ( mManager == null ) {
            mManager = new StoreManager(context);
        }
        return mManager;
    }

    /**
     * Only the premium SKU changes state; the token, payload and signature are passed in but not
     * examined here.
     */
    private void onPurchaseFound(String sku, String purchaseToken, String payload, String signature) {
        if ( sku != null && sku.equals(SKU_PREMIUM) ) {
            if ( mContext != null ) {
                PrefsUtil.setHasPremium(mContext, true);
            }
        }
    }

    private void onPurchasedItemsError(int response) {

    }

    /**
     * Clears the premium flag; called whenever the owned-items query yields nothing usable.
     */
    private void onPurchasedItemsNotFound() {
        if ( mContext != null ) {
            PrefsUtil.setHasPremium(mContext, false);
        }
    }

    private void onAvailablePurchaseFound(String sku, String price, String title) {

    }

    /**
     * Must run before any purchase call; binding is asynchronous, so mService stays null until
     * onServiceConnected.
     */
    public void onCreate() {
        if ( mContext != null ) {
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            mContext.registerReceiver(promoReceiver, promoFilter);
            Log.d(TAG, "Registered promo receiver");
        }
    }

    public void onDestroy() {
        // Exceptions are logged and swallowed, e.g. the IllegalArgumentException thrown for a
        // receiver that was never registered.
        try {
            // Unbinding only when connected skips a connection that never completed.
            if ( mContext != null && mService != null ) {
                mContext.unbindService(mServiceConn);
            }
            if ( mContext != null ) {
                mContext.unregisterReceiver(promoReceiver);
                Log.d(TAG, "Unregistered promo receiver");
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Asks Play for owned in-app items and walks three parallel lists; entry i of the SKU, data
     * and signature lists describes the same purchase. The premium flag is set true when the
     * premium SKU is found. It is set false on a non-zero response code, a missing or empty list,
     * or a remote or JSON error. A non-empty list without the premium SKU leaves the flag as it
     * was.
     */
    public void getPurchasedItems() {
        try {
            if ( mContext != null ) {
                // A null continuation token requests the first page of results.
                Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
                if ( ownedItems != null ) {
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if ( response == 0 ) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String>  purchaseDataList =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String>  signatureList =
                                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        String continuationToken =
                                ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        if ( signatureList == null || purchaseDataList == null ||
                                ownedSkus == null ) {
                            onPurchasedItemsNotFound();
                        } else {
                            if ( purchaseDataList.size() == 0 ) {
                                onPurchasedItemsNotFound();
                            }
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String purchaseData = purchaseDataList.get(i);
                                String signature = signatureList.get(i);
                                String sku = ownedSkus.get(i);

                                // A JSON failure on any entry abandons the remaining entries and
                                // lands in the catch, which clears premium.
                                JSONObject jo = new JSONObject(purchaseData);
                                String purchaseToken = null;
                                if (jo.has("purchaseToken")) {
                                    purchaseToken = jo.getString("purchaseToken");
                                }
                                String payload = null;
                                if (jo.has("developerPayload")) {
                                    payload = jo.getString("developerPayload");
                                }

                                onPurchaseFound(sku, purchaseToken, payload, signature);
                            }
                        }
                    } else {
                        onPurchasedItemsError(response);
                        onPurchasedItemsNotFound();
                    }
                }
            }
        } catch ( RemoteException e ) {
            Log.e(TAG, "Get purchased items error: " + e.getLocalizedMessage());
            e.printStackTrace();
            onPurchasedItemsNotFound();
        } catch ( JSONException e ) {
            Log.e(TAG, "Get purchased items error: " + e.getLocalizedMessage());
            e.printStackTrace();
            onPurchasedItemsNotFound();
        }
    }

    /**
     * Queries price and title for the listed SKU. getSkuDetails is a blocking remote call, so it
     * runs in doInBackground, and the results are parsed in onPostExecute on the main thread.
     */
    private void loadAvailablePurchases() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("voice_notes");
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        AsyncTask<Bundle, Void, Bundle> task = new AsyncTask<Bundle, Void, Bundle>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Bundle doInBackground(Bundle... params) {
                Bundle b = null;
                // A RemoteException or missing context leaves b null, which onPostExecute treats
                // as no result.
                Bundle bundle = params[0];
                if ( mContext != null ) {
                    String pkgName = mContext.getPackageName();
                    try {
                        b = mService.getSkuDetails(3, pkgName, "inapp", bundle);
                    } catch ( RemoteException e ) {
                        Log.e(TAG, "Load available purchases error: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
                return b;
            }

            @Override
            protected void onPostExecute(Bundle result) {
                if ( result != null ) {
                    int response = result.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        for (String key : result.keySet()) {
                            Object o = result.get(key);
                        }
                        ArrayList<String> responseList = result.getStringArrayList("DETAILS_LIST");
                        for (String thisResponse : responseList) {
                            // Each detail entry is parsed on its own, so a malformed one is logged
                            // and skipped without stopping the rest.
                            try {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                String title = object.getString("title");
                                onAvailablePurchaseFound(sku, price, title);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        };
        task.execute(querySkus);
    }

    /**
     * Requests a buy intent for the SKU and launches it. Nothing happens before the service
     * connects, and the launch happens only when the stored context is an Activity. Any exception,
     * including failure to start the intent sender, shows the purchase error toast.
     */
    public void purchaseItem(String sku) {
        try {
            if ( sku != null && mService != null && mContext != null ) {
                Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(),
                        sku, "inapp", PAYLOAD);
                if ( buyIntentBundle != null ) {
                    int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                    if (responseCode == 0) {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // The three zero Integers are the flag mask, flag values and extra flags,
                        // leaving the pending intent's flags unchanged.
                        if ( pendingIntent != null && mContext instanceof Activity ) {
                            ((Activity) mContext).startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    RQ_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        }
                    } else {
                        Log.e(TAG, "Cannot get buy intent: " + responseCode );
                    }
                }
            } else {
                if ( sku == null ) {
                    Log.e(TAG, "SKU is null");
                }
            }
        } catch ( Exception e ) {
            Log.e(TAG, "Purchase flow error: " + e.getLocalizedMessage());
            e.printStackTrace();
            onPurchaseError();
        }
    }

    private void onPurchaseError() {
        Utils.showToast(R.string.err_purchase, mContext);
    }

}
