/*
 * Holds SKU details and owned purchases, each keyed by SKU in insertion order, and a later entry
 * with the same SKU replaces the earlier one. The list getters return new lists, so changing those
 * lists leaves the maps unchanged.
 */
package com.quanodor.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

	public List<SkuDetails> getAllProducts() {
		return new ArrayList<>(mSkuMap.values());
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(mPurchaseMap.values());
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}
}
