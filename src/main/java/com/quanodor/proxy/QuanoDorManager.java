/*
 * Bridges a Unity game to in-app billing through a lazily created singleton that wraps one
 * IabHelper and reports each outcome to the Unity object QuanoDorListener as JSON built from
 * IabResult, Purchase and SkuDetails. connect must run first; retrieveProducDetails, consume,
 * purchase and subscribe check that the helper exists and its setup is done, or answer their
 * callback with code -1000. retrieveProducDetails fills the cached inventory that consume reads.
 * purchase and subscribe only open QuanoDorActivity, while launchPurchaseFlow and
 * launchSubscribeFlow run the flow in a given activity and add successful purchases to the same
 * cache.
 */
package com.quanodor.proxy;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.quanodor.core.IabHelper;
import com.quanodor.core.IabResult;
import com.quanodor.core.Inventory;
import com.quanodor.core.Purchase;
import com.quanodor.core.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuanoDorManager {

    /**
     * Set to true by purchase and subscribe just before QuanoDorActivity is started.
     */
    public static boolean sendRequest = false;

    public static final String TAG = "Unity";
    /**
     * Receiver of every UnitySendMessage here; the methods used are OnConnectComplete,
     * OnQueryInventoryFinish, OnPurchasesReceive, OnProductsReceive, OnConsumeFinish and
     * OnPurchaseFinish.
     */
    public static final String UNITY_CALLBACK_OBJECT = "QuanoDorListener";
    /**
     * Both launch flows use this one request code, so purchase and subscription results arrive
     * with the same code.
     */
    private static final int PURCHASE_REQUEST = 999;

    private static QuanoDorManager instance = null;
    /**
     * Created by connect and null before it, which is what the setup guards check first.
     */
    private IabHelper mHelper;
    private boolean isDebugEnable = true;
    /**
     * Purchases and product details from the query callbacks, plus purchases added by the launch
     * flows; consume only works for SKUs found here.
     */
    private Inventory inventory=null;
    /**
     * Copy of the SKUs given to connect; every retrieveProducDetails call starts from this full
     * list.
     */
    private ArrayList<String> productList=null;
    /**
     * SKUs left over after the current batch; rebuilt by each startRetrieveRequest call and read
     * by its callback to decide whether another batch follows.
     */
    private ArrayList<String> delayedItems;
    /**
     * Lazily creates the single manager; after dispose clears it, the next call builds a fresh one
     * with no helper, inventory or product list.
     */
    public static QuanoDorManager GetInstance()
    {
        if(instance==null)
        {
            instance=new QuanoDorManager();
        }
        return instance;
    }
    /************************************************************
     * 							Initials						*
     *************************************************************/
    public void setDebug(boolean isDebugEnable) {
        this.isDebugEnable = isDebugEnable;
        if(mHelper!=null)
        mHelper.enableDebugLogging(isDebugEnable, TAG);
    }

    /**
     * Builds a new helper from the current Unity activity and the public key, then starts setup on
     * the UI thread; OnConnectComplete receives the setup result. A null products array throws
     * inside the try and reaches OnConnectComplete as a -1008 result.
     */
    public void connect(String[] products, String base64EncodedPublicKey) {
        LogMessage("connect is called");
        try {
            productList = new ArrayList<>(Arrays.asList(products));

            mHelper = new IabHelper(UnityPlayer.currentActivity, base64EncodedPublicKey);
            // Reapplies the stored debug flag now that the helper exists.
            setDebug(isDebugEnable);
            // Setup runs later on the UI thread, so an exception thrown there is not caught by
            // this try.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConnectComplete", result.ToJSONString());
                            LogMessage("connect is completed : " + result.isSuccess());
                        }
                    });
                }
            });

        } catch (Exception ex) {
            ExceptionOccur("OnConnectComplete", ex);
        }
    }

    /************************************************************
     * 							Inventory						*
     *************************************************************/
    public void retrieveProducDetails() {
        if (mHelper != null && mHelper.isSetupDone()) {
            delayedItems = new ArrayList<>();
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each call requeries every product given to connect, not only ones missing
                    // from the cache.
                    startRetrieveRequest(productList);
                }
            });
        }
        else
        {
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnQueryInventoryFinish",new IabResult(-1000,"First Call connect function").ToJSONString());
        }
    }

    // Queries products in batches of 8; the rest are queried once the current batch finishes
    private void startRetrieveRequest(ArrayList<String> products)
    {
        LogMessage("retrieveProducDetails is called");
        try {
            // On success sends all purchases to OnPurchasesReceive under "purchases" and all
            // product details to OnProductsReceive under "products", then either queries the next
            // batch or ends with OnQueryInventoryFinish carrying this batch's result.
            IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isSuccess()) {
                        // The cached inventory that consume later reads is replaced by this
                        // batch's result.
                        inventory = inv;
                        List<Purchase> purchases = inventory.getAllPurchases();
                        JSONArray purchaseArray = new JSONArray();
                        for (Purchase purchase : purchases) {
                            purchaseArray.put(purchase.ToJSONObject());
                        }
                        JSONObject purchaseObj = new JSONObject();
                        try {
                            purchaseObj.put("purchases", purchaseArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchasesReceive", purchaseObj.toString());

                        JSONArray productArray = new JSONArray();
                        List<SkuDetails> products = inventory.getAllProducts();
                        for (SkuDetails product : products) {
                            productArray.put(product.ToJSONObject());
                        }
                        JSONObject productObj = new JSONObject();
                        try {
                            productObj.put("products", productArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnProductsReceive", productObj.toString());
                    }
                    // A failed batch stops the chain: the remaining SKUs are not queried and the
                    // failure result goes straight to OnQueryInventoryFinish.
                    if (delayedItems.size() > 0 && result.isSuccess()) {
                        // The next batch is started from inside this callback, so batches run one
                        // after another and the finish callback waits for the last one.
                        startRetrieveRequest(new ArrayList<>(delayedItems));
                    }
                    else {
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnQueryInventoryFinish", result.ToJSONString());
                        LogMessage("retrieveProducDetails is completed : " + result.isSuccess());
                    }

                }
            };
            // Example: with 20 SKUs, items 1 to 8 are queried now and 9 to 20 go to delayedItems;
            // the callback splits those 12 into 8 and 4, and the batch of 4 leaves delayedItems
            // empty so OnQueryInventoryFinish fires.
            int countItem = 0;
            ArrayList<String> itemsToQuery = new ArrayList<>();
            // Must be emptied before the split, since the callback decides whether to continue
            // only from its size.
            delayedItems = new ArrayList<>();
            if (products.size() > 0) {
                for (int i = 0; i < products.size(); i++) {
                    ++countItem;
                    if (countItem < 9) {
                        itemsToQuery.add(products.get(i));
                    } else {
                        delayedItems.add(products.get(i));
                    }
                }
                if (itemsToQuery.size() > 0) {
                    mHelper.queryInventoryAsync(true, itemsToQuery, gotInventoryListener);
                }
            } else {
                // An empty list is reported through ExceptionOccur, so Unity sees a -1008 result
                // whose message is this text.
                ExceptionOccur("OnQueryInventoryFinish", new Exception("No prodcuts to retrive"));
            }
        } catch (Exception ex) {
            ExceptionOccur("OnQueryInventoryFinish", ex);
        }
    }



    /************************************************************
     * 							Consume							*
     *************************************************************/
    public void consume(final String SKU) {
        LogMessage("Consume is called. product sku: " + SKU);
        if (mHelper != null && mHelper.isSetupDone()) {
            if (inventory != null&&inventory.hasPurchase(SKU)) {
                try {
                    final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            JSONObject jsonResult = result.ToJSONObject();
                            if (result.isSuccess()) {
                                try {
                                    // Only a successful consume carries the consumed purchase
                                    // under "purchase" in the result JSON.
                                    jsonResult.put("purchase", purchase.ToJSONObject());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Removing the SKU from the cache makes a second consume of it
                                // answer -1010 until it is bought or queried again.
                                if(inventory!=null){
                                    inventory.erasePurchase(purchase.getSku());
                                }
                            }
                            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish", jsonResult.toString());
                            LogMessage("consume is complete : " + result.isSuccess());
                        }
                    };

                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The purchase is looked up again when the posted runnable runs, not
                            // when consume was called.
                            mHelper.consumeAsync(inventory.getPurchase(SKU), consumeFinishedListener);

                        }
                    });
                } catch (Exception ex) {
                    ExceptionOccur("OnConsumeFinish", ex);
                }
            } else {
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish", new IabResult(-1010,"no purchase found for sku : "+ SKU).ToJSONString());
            }
        } else {
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish", new IabResult(-1000,"First Call connect function").ToJSONString());
        }
    }

    /************************************************************
     * 						Purchase/Subscribe					*
     *************************************************************/
    public void purchase(final String SKU,final String developerPayload) {
        LogMessage("purchase is called. product sku: " + SKU);
        if (mHelper != null && mHelper.isSetupDone()) {
            // The purchase is not started here. An QuanoDorActivity is opened with the SKU,
            // payload and an "inapp" flag: true for a one-time product, false for a subscription.
            sendRequest=true;
            final Intent i = new Intent(UnityPlayer.currentActivity, QuanoDorActivity.class);
            i.putExtra("sku", SKU);
            i.putExtra("inapp", true);
            i.putExtra("developerPayload", developerPayload);
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread, so the activity starts after purchase has returned.
                    UnityPlayer.currentActivity.startActivity(i);
                }
            });

        } else {
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", new IabResult(-1000,"First Call connect function").ToJSONString());
        }
    }
    /**
     * Runs the helper's purchase flow hosted by act without checking setup, so a null helper
     * throws into the catch and is reported as -1008 on OnPurchaseFinish.
     */
    public void launchPurchaseFlow(Activity act,String sku,String developerPayload)
    {
        LogMessage(String.format("launchPurchaseFlow is called. product sku: %s , developerPayLoad: %s", sku, developerPayload));
        try {

            mHelper.launchPurchaseFlow(act, sku, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {

                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    JSONObject jsonResult = result.ToJSONObject();
                    if (result.isSuccess()) {
                        try {
                            jsonResult.put("purchase", purchase.ToJSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A successful purchase goes into the cache, creating an empty Inventory
                        // first if no query has run, so consume can find it without another
                        // retrieve.
                        if(inventory!=null){
                            inventory.addPurchase(purchase);
                        }
                        else
                        {
                            inventory=new Inventory();
                            inventory.addPurchase(purchase);
                        }
                    }
                    // ACTION_FINISH is broadcast on success, on failure and when the launch itself
                    // throws, so a receiver waiting for the flow to end always gets it, and it
                    // goes out before Unity is told.
                    UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", jsonResult.toString());
                }
            }, developerPayload);
        } catch (Exception ex) {
            ExceptionOccur("OnPurchaseFinish", ex);
            UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
        }
    }

    /**
     * Same hand-off as purchase with the inapp extra set to false; its -1000 answer also goes to
     * OnPurchaseFinish, so Unity has one callback for both kinds.
     */
    public void subscribe(final String SKU,final String developerPayload) {
        LogMessage("subscribe is called. product sku: " + SKU);
        if (mHelper != null && mHelper.isSetupDone()) {
            sendRequest=true;
            final Intent i = new Intent(UnityPlayer.currentActivity, QuanoDorActivity.class);
            i.putExtra("sku", SKU);
            i.putExtra("inapp", false);
            i.putExtra("developerPayload", developerPayload);
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.currentActivity.startActivity(i);
                }
            });

        } else {
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", new IabResult(-1000,"First Call connect function").ToJSONString());
        }
    }

    /**
     * Mirrors launchPurchaseFlow through the helper's subscription flow, with the same cache
     * update, ACTION_FINISH broadcast and OnPurchaseFinish callback.
     */
    public void launchSubscribeFlow(Activity act,String sku,String developerPayload)
    {
        LogMessage(String.format("launchSubscribeFlow is called. product sku: %s , developerPayLoad: %s", sku,developerPayload));
        try {

            mHelper.launchSubscriptionPurchaseFlow(act, sku, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {

                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    JSONObject jsonResult = result.ToJSONObject();
                    if (result.isSuccess()) {
                        try {
                            jsonResult.put("purchase", purchase.ToJSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(inventory!=null){
                            inventory.addPurchase(purchase);
                        }
                        else
                        {
                            inventory=new Inventory();
                            inventory.addPurchase(purchase);
                        }
                    }
                    UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", jsonResult.toString());
                }
            }, developerPayload);
        } catch (Exception ex) {
            ExceptionOccur("OnPurchaseFinish", ex);
            UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
        }
    }

    /**
     * Forwards the result only when a helper exists; the log line is written either way.
     */
    public void handleActivityResult(int requestCode,int resultCode,Intent data)
    {
        if(mHelper!=null)
        mHelper.handleActivityResult(requestCode, resultCode, data);
        LogMessage("activity result is handled for purchase or subscribe");

    }



    /**
     * Turns any exception into a -1008 result on the named callback; when getMessage returns null,
     * IabResult keeps only the response description.
     */
    private void ExceptionOccur(String callBackFunctionName, Exception ex) {
        LogMessage("Exception Occur : " + ex.getMessage());
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, callBackFunctionName, new IabResult(-1008,ex.getMessage()).ToJSONString());
    }

    /**
     * Releases the helper and drops the singleton, so a later GetInstance returns a new manager
     * that needs connect again.
     */
    public void dispose()
    {
        LogMessage("QuanoDor is disposed");

        if (mHelper != null) mHelper.dispose();
        instance=null;
        mHelper=null;
    }
    /**
     * Logs with Log.d under the "Unity" tag, adding " (Android Native)" to each message; nothing
     * is logged while debug is off.
     */
    public void LogMessage(String logMessage) {
        if (isDebugEnable)
            Log.d(TAG, logMessage + " (Android Native)");
    }



}
