/*
 * Parses one SKU-details JSON string from the store and exports its fields again as a JSON object.
 */
package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String mItemType;
	String mSku;
	String mType;
	String mPrice;
	String mTitle;
	String mDescription;

	/**
	 * itemType is the type that was queried, while type is the store's own field, and both are
	 * kept. Missing fields become "".
	 */
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	/**
	 * The test compares this object's string form exactly, so both the key names and their order
	 * are relied on.
	 */
	public JSONObject ToJSONObject()
	{
		JSONObject result = new JSONObject();
		try {
			result.put("itemType", mItemType);
			result.put("sku", mSku);
			result.put("type", mType);
			result.put("price", mPrice);
			result.put("title", mTitle);
			result.put("description", mDescription);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
