/*
 * Hosts one purchase flow. It is started with sku, developerPayload and inapp extras, asks the
 * manager to launch the purchase or subscription flow from itself, and passes the store's activity
 * result back to the manager. It closes itself when the finish broadcast arrives; the tests check
 * isFinishing after each purchase result.
 */
package com.quanodor.proxy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

public class QuanoDorActivity extends Activity {

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.quanodor.core.ACTION_FINISH");
        // The receiver-export flag exists from API 33, and older versions use the two-argument
        // call.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(finishReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
        // The static flag is cleared before launching, so a recreated activity does not start a
        // second purchase for the same request.
        if (QuanoDorManager.sendRequest) {
            QuanoDorManager.sendRequest = false;
            Intent i = getIntent();
            // A missing inapp extra counts as an in-app purchase.
            if (i.getBooleanExtra("inapp", true)) {
                QuanoDorManager.GetInstance().launchPurchaseFlow(this, i.getStringExtra("sku"), i.getStringExtra("developerPayload"));
            } else {
                QuanoDorManager.GetInstance().launchSubscribeFlow(this, i.getStringExtra("sku"), i.getStringExtra("developerPayload"));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        QuanoDorManager.GetInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
