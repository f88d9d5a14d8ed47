/*
 * Runs QuanoDorManager against fake billing services under Robolectric and reads its answers from
 * the messages it sends to UnityPlayer. Each test binds a store, connects with a freshly generated
 * RSA key and drives calls. It then waits for each callback with answer, which idles the main
 * looper where results are posted. Purchase JSON is built with data and signed with the private
 * key, so a signature made for another SKU fails verification. tearDown disposes the manager so
 * that the next test can connect again.
 */
package com.quanodor.proxy;

import static com.quanodor.example.UnityExample.answer;
import static com.quanodor.example.UnityExample.openStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.StoreStandIn;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QuanoDorManagerTest {

    KeyPair keys;
    QuanoDorManager manager = QuanoDorManager.GetInstance();
    QuanoDorActivity activity;

    // The store made paid in test code.
    static class PaidStore extends StoreStandIn {
        /**
         * Parallel lists returned as the inapp purchases; tests always add one JSON string and its
         * signature together.
         */
        ArrayList<String> owned = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        /**
         * What consumePurchase returns for every token, where 0 means success.
         */
        int consumeResponse = 0;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = response(0);
            // Response 0 with a BUY_INTENT, so the helper starts the intent and waits for
            // onActivityResult.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // Only inapp purchases are listed, and subs keep the base class's empty lists.
            if (type.equals("inapp")) {
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            }
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return consumeResponse;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new key pair for each test: connect passes the public half, and sign uses the private
        // half.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Cleared so that messages left over from a previous test cannot answer this one.
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        manager.dispose();
    }

    /**
     * Returns the resultResponseCode of OnConnectComplete. The key is the X.509-encoded public key
     * in Base64, the format verifyPurchase decodes.
     */
    int connect(StoreStandIn store, String... products) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "store"), store);
        manager.connect(products, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        return code("OnConnectComplete");
    }

    static int code(String method) throws Exception {
        return answer(method).getInt("resultResponseCode");
    }

    /**
     * For example, data("coins") is
     * {"orderId":"order-coins","productId":"coins","purchaseToken":"token-coins"}. sign signs
     * exactly these bytes, so a signature made for another SKU fails.
     */
    static String data(String sku) {
        return "{\"orderId\":\"order-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    String sign(String sku) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data(sku).getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * 999 is the request code these tests answer with. A reply with code 1 gets no answer, as the
     * last check in purchaseResultsTheStoreDidNotApproveFail shows.
     */
    int result(int resultCode, Intent data) throws Exception {
        activity.onActivityResult(999, resultCode, data);
        return code("OnPurchaseFinish");
    }

    /**
     * These are the three extras handleActivityResult reads; a null data or signature leaves that
     * extra null.
     */
    static Intent storeResult(int response, String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /**
     * After dispose, the action declared unbindable makes bindService fail, so connect reports 3.
     * Setup then never finished, so a query reports -1000.
     */
    @Test
    public void connectSetsUpBillingOrReportsARefusedBind() throws Exception {
        assertEquals(0, connect(new StoreStandIn(), "coins"));
        manager.dispose();
        manager = QuanoDorManager.GetInstance();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        assertEquals(3, connect(new StoreStandIn(), "coins"));
        manager.retrieveProducDetails();
        assertEquals(-1000, code("OnQueryInventoryFinish"));
    }

    /**
     * With debug off, connecting writes nothing under the Unity tag. With debug on, the manager
     * logs the call, and the helper's own line follows under the same tag.
     */
    @Test
    public void setDebugTurnsThePluginAndHelperLogsOnAndOff() throws Exception {
        manager.setDebug(false);
        connect(new StoreStandIn(), "coins");
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        manager.setDebug(true);
        manager.retrieveProducDetails();
        code("OnQueryInventoryFinish");
        assertEquals("retrieveProducDetails is called (Android Native)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertEquals("Querying owned items, item type: inapp", ShadowLog.getLogsForTag("Unity").get(1).msg);
    }

    /**
     * Nine SKUs, eight inapp and one subs. Products arrive at most eight per OnProductsReceive:
     * the first message holds eight and the second starts with item8, whose itemType is subs.
     */
    @Test
    public void retrieveProducDetailsQueriesEightProductsAtATime() throws Exception {
        StoreStandIn store = new StoreStandIn();
        String[] products = new String[9];
        for (int i = 0; i < 9; i++) {
            products[i] = "item" + i;
            store.addProduct(products[i], i < 8 ? "inapp" : "subs", "$" + i, "Item " + i, "");
        }
        connect(store, products);
        manager.retrieveProducDetails();
        assertEquals(8, answer("OnProductsReceive").getJSONArray("products").length());
        assertEquals("{\"itemType\":\"subs\",\"sku\":\"item8\",\"type\":\"subs\",\"price\":\"$8\",\"title\":\"Item 8\",\"description\":\"\"}",
                answer("OnProductsReceive").getJSONArray("products").get(0).toString());
        assertEquals(0, code("OnQueryInventoryFinish"));
    }

    /**
     * A store that answers 6 to every SKU-details query ends the query with 6 and sends no other
     * message. Then a purchase whose data names coins but is signed for gems fails verification
     * with -1003.
     */
    @Test
    public void aFailedQueryOrABadSignatureEndsTheQuery() throws Exception {
        PaidStore store = new PaidStore() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                return response(6);
            }
        };
        connect(store, "a", "b", "c", "d", "e", "f", "g", "h", "i");
        manager.retrieveProducDetails();
        assertEquals(6, code("OnQueryInventoryFinish"));
        assertEquals(new ArrayList<String>(), UnityPlayer.messages);
        store.owned.add(data("coins"));
        store.signatures.add(sign("gems"));
        manager.retrieveProducDetails();
        assertEquals(-1003, code("OnQueryInventoryFinish"));
    }

    /**
     * StoreStandIn answers getBuyIntent with 1, so the purchase fails at once with that code and
     * the activity is finished.
     */
    @Test
    public void aPurchaseTheStoreRefusesReachesUnityAndClosesTheActivity() throws Exception {
        connect(new StoreStandIn(), "coins");
        manager.purchase("coins", "payload");
        activity = openStartedActivity();
        assertEquals(1, code("OnPurchaseFinish"));
        assertTrue(activity.isFinishing());
    }

    /**
     * A verified purchase reaches Unity with its item type and token. Consuming it once returns
     * the purchase, and a second consume gets -1010, "Invalid consumption attempt" in
     * HELPER_DESCRIPTIONS.
     */
    @Test
    public void aPaidPurchaseCanBeConsumedOnce() throws Exception {
        connect(new PaidStore(), "coins");
        manager.purchase("coins", "payload");
        activity = openStartedActivity();
        activity.onActivityResult(999, Activity.RESULT_OK, storeResult(0, data("coins"), sign("coins")));
        JSONObject purchase = answer("OnPurchaseFinish").getJSONObject("purchase");
        assertEquals("inapp", purchase.getString("itemType"));
        assertEquals("token-coins", purchase.getString("token"));
        assertTrue(activity.isFinishing());
        manager.consume("coins");
        assertEquals("order-coins", answer("OnConsumeFinish").getJSONObject("purchase").getString("orderId"));
        manager.consume("coins");
        assertEquals(-1010, code("OnConsumeFinish"));
    }

    /**
     * subscribe makes the helper record subs as the purchase's item type.
     */
    @Test
    public void aPaidSubscriptionIsASubsPurchase() throws Exception {
        connect(new PaidStore(), "vip");
        manager.subscribe("vip", "payload");
        openStartedActivity().onActivityResult(999, Activity.RESULT_OK, storeResult(0, data("vip"), sign("vip")));
        assertEquals("subs", answer("OnPurchaseFinish").getJSONObject("purchase").getString("itemType"));
    }

    /**
     * The owned purchase shows up in OnPurchasesReceive after the query, and the store's 8 is
     * passed through unchanged to OnConsumeFinish.
     */
    @Test
    public void consumeReportsARefusal() throws Exception {
        PaidStore store = new PaidStore();
        store.owned.add(data("coins"));
        store.signatures.add(sign("coins"));
        store.consumeResponse = 8;
        connect(store, "coins");
        manager.retrieveProducDetails();
        assertEquals("coins", answer("OnPurchasesReceive").getJSONArray("purchases").getJSONObject(0).getString("sku"));
        manager.consume("coins");
        assertEquals(8, code("OnConsumeFinish"));
    }

    /**
     * Replies are checked in handleActivityResult order: a wrong signature gives -1003, no intent
     * -1002, missing data -1008, store code 7 stays 7, a cancel gives -1005, and another result
     * code such as 5 gives -1006. The reply with request code 1 is not matched and produces no
     * message.
     */
    @Test
    public void purchaseResultsTheStoreDidNotApproveFail() throws Exception {
        connect(new PaidStore(), "coins");
        manager.purchase("coins", "payload");
        activity = openStartedActivity();
        assertEquals(-1003, result(Activity.RESULT_OK, storeResult(0, data("coins"), sign("gems"))));
        assertEquals(-1002, result(Activity.RESULT_OK, null));
        assertEquals(-1008, result(Activity.RESULT_OK, storeResult(0, null, null)));
        assertEquals(7, result(Activity.RESULT_OK, storeResult(7, null, null)));
        assertEquals(-1005, result(Activity.RESULT_CANCELED, storeResult(0, null, null)));
        assertEquals(-1006, result(5, storeResult(0, null, null)));
        activity.onActivityResult(1, Activity.RESULT_OK, storeResult(0, data("coins"), sign("coins")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), UnityPlayer.messages);
    }

    /**
     * Before connect, every call answers -1000. After connecting with no products, a query answers
     * -1008.
     */
    @Test
    public void callsBeforeConnectAndAnEmptyProductListAreReported() throws Exception {
        manager.retrieveProducDetails();
        assertEquals(-1000, code("OnQueryInventoryFinish"));
        manager.consume("coins");
        assertEquals(-1000, code("OnConsumeFinish"));
        manager.purchase("coins", "");
        assertEquals(-1000, code("OnPurchaseFinish"));
        manager.subscribe("vip", "");
        assertEquals(-1000, code("OnPurchaseFinish"));
        connect(new StoreStandIn());
        manager.retrieveProducDetails();
        assertEquals(-1008, code("OnQueryInventoryFinish"));
    }

    /**
     * dispose unbinds exactly one connection, and a later consume answers -1000 as if the manager
     * had never connected.
     */
    @Test
    public void disposeUnbindsTheStoreAndForgetsTheConnection() throws Exception {
        connect(new StoreStandIn(), "coins");
        manager.dispose();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        manager.consume("coins");
        assertEquals(-1000, code("OnConsumeFinish"));
    }
}
