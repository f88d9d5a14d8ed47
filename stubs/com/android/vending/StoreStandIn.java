// Stand-in for the store app's billing service (in-app billing API version 3). It answers
// unpaid: it lists the products its caller adds, owns nothing and sells nothing.
package com.android.vending;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreStandIn extends IInAppBillingService.Stub {

    private final Map<String, JSONObject> products = new LinkedHashMap<>();

    public void addProduct(String sku, String type, String price, String title, String description) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("title", title).put("description", description));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Every purchase answers 1 with no BUY_INTENT here. The store's billing service returns 0
        // and a pending intent for an available product.
        return response(1);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(0);
        for (String list : new String[] {"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"}) {
            answer.putStringArrayList(list, new ArrayList<String>());
        }
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Always 8 here, whereas the store's billing service consumes an owned purchase and
        // returns 0.
        return 8;
    }

    protected Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
