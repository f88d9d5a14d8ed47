// The start: plays Unity's part under Robolectric, calling QuanoDorManager as a game script would.
package com.quanodor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.StoreStandIn;
import com.quanodor.proxy.QuanoDorActivity;
import com.quanodor.proxy.QuanoDorManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the helper's debug lines, to the console.
        ShadowLog.stream = System.out;
        // The manager starts QuanoDorActivity from this activity, and openStartedActivity reads
        // the started intent back from it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The store knows three of the nine SKUs passed to connect, so the others get no details.
        StoreStandIn store = new StoreStandIn();
        store.addProduct("coins_100", "inapp", "$0.99", "100 coins", "A pile of coins");
        store.addProduct("no_ads", "inapp", "$2.99", "No ads", "Removes all ads");
        store.addProduct("vip_monthly", "subs", "$4.99", "VIP", "VIP access, monthly");
        // Robolectric hands this store's binder to the helper's bindService call.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "billing"), store);

        QuanoDorManager manager = QuanoDorManager.GetInstance();
        manager.setDebug(true);
        manager.connect(new String[] {"coins_100", "coins_500", "gems_10", "gems_50", "no_ads",
                "starter_pack", "level_pack", "double_xp", "vip_monthly"}, "GAME_PUBLIC_KEY");
        // Each call answers later through a Unity message, so the next call first waits for the
        // matching callback.
        answer("OnConnectComplete");
        manager.retrieveProducDetails();
        answer("OnQueryInventoryFinish");
        manager.purchase("coins_100", "order-1");
        // With this store getBuyIntent answers 1, so OnPurchaseFinish reports that refusal.
        openStartedActivity();
        answer("OnPurchaseFinish");
        manager.subscribe("vip_monthly", "order-2");
        openStartedActivity();
        answer("OnPurchaseFinish");
        manager.consume("coins_100");
        answer("OnConsumeFinish");
        manager.dispose();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each started activity is opened
     * only once. setup runs onCreate, which launches the flow.
     */
    public static QuanoDorActivity openStartedActivity() {
        return Robolectric.buildActivity(QuanoDorActivity.class,
                shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
    }

    // Waits for the first unread message to the method and returns its JSON.
    public static JSONObject answer(String method) throws Exception {
        // Gives up after 500 rounds of at least 10 ms each, about five seconds.
        for (int tries = 0; tries < 500; tries++) {
            // Runs the tasks posted to the main looper, where the helper posts its query and
            // consume results.
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : UnityPlayer.messages) {
                // The limit of 3 keeps any spaces inside the JSON intact, and the first word is
                // not read.
                String[] parts = line.split(" ", 3);
                if (parts[1].equals(method)) {
                    // Returning right after the removal ends the loop before the list is iterated
                    // again.
                    UnityPlayer.messages.remove(line);
                    return new JSONObject(parts[2]);
                }
            }
            // Leaves time for the helper's background threads to finish.
            Thread.sleep(10);
        }
        throw new AssertionError("No answer on " + method);
    }
}
