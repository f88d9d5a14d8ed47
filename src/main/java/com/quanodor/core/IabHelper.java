/*
 * Wraps the store's in-app billing service (API version 3) behind callback methods. startSetup
 * binds the service and reports whether billing is supported, and launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync then call the bound binder. A purchase spans two calls:
 * launchPurchaseFlow remembers the request code, listener and item type, and handleActivityResult
 * later uses them to check and parse the store's reply. Queries and consumes run on new threads
 * and post their results back to the main looper, so those listeners run on the main thread. Every
 * outcome is an IabResult whose code is either a store code (0 and up) or a helper code (-1000 and
 * below), which getResponseDesc describes.
 */
package com.quanodor.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IabHelper {
	/**
	 * Indexed by store response code, so codes 0 to 8 map to an entry; for example, 7 is "Item
	 * already owned".
	 */
	static final String[] STORE_DESCRIPTIONS = {"OK", "User cancelled", "Service unavailable", "Billing unavailable",
			"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};
	/**
	 * Indexed by -1000 minus the helper code, so -1000 is "IAB helper error" and -1010 is "Invalid
	 * consumption attempt".
	 */
	static final String[] HELPER_DESCRIPTIONS = {"IAB helper error", "Remote exception", "Bad response",
			"Signature verification failed", "Send intent failed", "User cancelled", "Unknown purchase response",
			"Missing token", "Unknown error", "Subscriptions not available", "Invalid consumption attempt"};

	/**
	 * Taken as the application context in the constructor, so the helper does not hold on to the
	 * activity it was given.
	 */
	Context mContext;
	/**
	 * Base64 X.509 public key that verifyPurchase decodes for every signature check.
	 */
	String mSignatureBase64;
	/**
	 * Set from the binder in onServiceConnected, and cleared when the service disconnects and on
	 * dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * True only when the connected service answered 0 to isBillingSupported for inapp.
	 */
	boolean mSetupDone;
	boolean mDebugLog;
	String mDebugTag;
	/**
	 * These three fields are set by launchPurchaseFlow only when the buy intent was issued, and
	 * handleActivityResult reads them to match and report the reply. A new purchase replaces them,
	 * so only the latest flow gets answered.
	 */
	int mRequestCode;
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	/**
	 * Binding is asynchronous, so the listener normally runs later from onServiceConnected. If
	 * bindService refuses, the listener runs at once with code 3 and no connection is kept.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Only inapp support is asked about. A response of 0 marks setup done, and any
					// other code is passed to the listener unchanged.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
					mSetupDone = response == 0;
					result = new IabResult(response, null);
				} catch (RemoteException e) {
					// -1001 maps to "Remote exception" in HELPER_DESCRIPTIONS.
					result = new IabResult(-1001, null);
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never made.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(3, "The billing service could not be bound."));
		}
	}

	/**
	 * Unbinds only if setup registered a connection, so a second dispose, or one after a refused
	 * bind, does not unbind again.
	 */
	public void dispose() {
		mSetupDone = false;
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "subs", requestCode, listener, extraData);
	}

	/**
	 * Shared by in-app and subscription purchases; itemType ("inapp" or "subs") goes to the store
	 * and is later stored in the Purchase. On response 0 the store's pending intent is started
	 * with requestCode, and the reply arrives through handleActivityResult. Any other response, or
	 * a failure to send the intent or reach the service, calls the listener at once with a null
	 * purchase.
	 */
	void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Buying " + sku + ", item type: " + itemType);
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingItemType = itemType;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item.");
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(-1004, null);
		} catch (RemoteException e) {
			result = new IabResult(-1001, null);
		}
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Returns false and calls no listener when requestCode differs from the one saved by the last
	 * launchPurchaseFlow. Otherwise the checks run in order and the first match wins: no data
	 * gives -1002, a cancelled activity -1005, any other non-OK result code -1006, a nonzero store
	 * response that code, missing data or signature -1008, and a failed verification -1003. Only
	 * after all of these is the purchase parsed, with code 0.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		IabResult result = new IabResult(-1002, null);
		Purchase purchase = null;
		if (data != null) {
			// A missing RESPONSE_CODE extra counts as 0.
			int response = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(-1005, null);
			}
			else if (resultCode != Activity.RESULT_OK) {
				result = new IabResult(-1006, "Result code: " + resultCode);
			}
			else if (response != 0) {
				result = new IabResult(response, null);
			}
			else if (purchaseData == null || signature == null) {
				result = new IabResult(-1008, "No purchase data or signature.");
			}
			else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(-1003, null);
			}
			else {
				try {
					purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
					result = new IabResult(0, null);
				} catch (JSONException e) {
					// A parse failure leaves the -1002 result with a null purchase.
					e.printStackTrace();
				}
			}
		}
		logDebug("Purchase result: " + result.getMessage());
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The same SKU list is sent for both item types. For each type, owned purchases are read
	 * first, and SKU details only if that succeeded and querySkuDetails is true. The first nonzero
	 * code stops the loop, and the listener still gets the partly filled inventory.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result = new IabResult(0, "Inventory refresh successful.");
				try {
					for (String itemType : new String[] {"inapp", "subs"}) {
						int response = queryPurchases(inv, itemType);
						if (response == 0 && querySkuDetails) response = querySkuDetails(inv, itemType, moreSkus);
						if (response != 0) {
							result = new IabResult(response, "Error refreshing inventory.");
							break;
						}
					}
				} catch (RemoteException e) {
					result = new IabResult(-1001, null);
				} catch (JSONException e) {
					result = new IabResult(-1002, null);
				}
				final IabResult finalResult = result;
				// Posting to the main looper makes the listener run on the main thread; under
				// Robolectric the result appears only once that looper is idled.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Returns the store's code, or -1003 at the first purchase whose signature fails, leaving the
	 * purchases verified before it in inv. The data and signature lists are read as parallel lists
	 * by index.
	 */
	int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		logDebug("Querying owned items, item type: " + itemType);
		Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, null);
		int response = ownedItems.getInt("RESPONSE_CODE");
		if (response != 0) return response;
		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < purchaseDataList.size(); i++) {
			if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) return -1003;
			inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
		}
		return 0;
	}

	int querySkuDetails(Inventory inv, String itemType, List<String> skus) throws RemoteException, JSONException {
		logDebug("Querying SKU details, item type: " + itemType);
		Bundle querySkus = new Bundle();
		// Copied into a new ArrayList because Bundle.putStringArrayList takes an ArrayList.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);
		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response == 0) {
			for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
				inv.addSkuDetails(new SkuDetails(itemType, json));
			}
		}
		return response;
	}

	/**
	 * A purchase with an empty token gets -1007 without the store being called. Otherwise the
	 * store's code is reported with a message naming the SKU.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				String token = purchase.getToken();
				logDebug("Consuming sku: " + purchase.getSku());
				try {
					if (token.isEmpty()) {
						result = new IabResult(-1007, "No purchase token for sku: " + purchase.getSku());
					}
					else {
						int response = mService.consumePurchase(3, mContext.getPackageName(), token);
						result = new IabResult(response, (response == 0 ? "Consumed sku: " : "Error consuming sku: ") + purchase.getSku());
					}
				} catch (RemoteException e) {
					result = new IabResult(-1001, null);
				}
				final IabResult finalResult = result;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Checks a SHA1withRSA signature over the UTF-8 bytes of the purchase JSON against the stored
	 * key. Any exception, such as bad Base64 or a malformed key, gives false instead of an error,
	 * and callers report that as -1003.
	 */
	boolean verifyPurchase(String purchaseData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	/**
	 * For example, 7 gives "7:Item already owned" and -1003 gives "-1003:Signature verification
	 * failed". Both 9 and -1011 fall outside their tables and give "Unknown response code".
	 */
	public static String getResponseDesc(int code) {
		if (code >= 0 && code < STORE_DESCRIPTIONS.length) return code + ":" + STORE_DESCRIPTIONS[code];
		if (code <= -1000 && -1000 - code < HELPER_DESCRIPTIONS.length) return code + ":" + HELPER_DESCRIPTIONS[-1000 - code];
		return code + ":Unknown response code";
	}
}
