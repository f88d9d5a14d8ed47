/*
 * Parses one purchase JSON string from the store and keeps it together with its signature and item
 * type, then exports the fields again as a JSON object.
 */
package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mItemType;
	String mOrderId;
	String mPackageName;
	String mSku;
	long mPurchaseTime;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	/**
	 * Uses the opt getters, so missing fields become "" or 0 and only text that is not valid JSON
	 * throws. For example, {"productId":"coins"} gives sku "coins", an empty token (which makes
	 * consumeAsync answer -1007) and a purchaseTime of 0.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	/**
	 * Renames productId to sku and purchaseToken to token, and includes the unparsed JSON and the
	 * signature unchanged.
	 */
	public JSONObject ToJSONObject()
	{
		JSONObject result = new JSONObject();
		try {
			result.put("itemType", mItemType);
			result.put("orderId", mOrderId);
			result.put("packageName", mPackageName);
			result.put("sku", mSku);
			result.put("purchaseTime", mPurchaseTime);
			result.put("purchaseState", mPurchaseState);
			result.put("developerPayload", mDeveloperPayload);
			result.put("token", mToken);
			result.put("signature", mSignature);
			result.put("originalJson", mOriginalJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
