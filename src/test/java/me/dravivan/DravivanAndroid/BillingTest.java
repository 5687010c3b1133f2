package me.dravivan.DravivanAndroid;

import static me.dravivan.DravivanAndroid.Launcher.awaitEngine;
import static me.dravivan.DravivanAndroid.Launcher.engineCount;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static MainActivity startedWithPrice() {
        MainActivity activity = Launcher.start().get();
        awaitEngine("setCrystalsPrice 0.99 USD");
        return activity;
    }

    @Test
    public void theStoresPriceAndCurrencyReachTheEngine() {
        startedWithPrice();
    }

    @Test
    public void anUnpaidPurchaseBuysNothing() {
        startedWithPrice().purchaseCrystals();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, engineCount("boughtCrystals"));
    }

    @Test
    public void aPurchasedProductGivesCrystals() {
        startedWithPrice().onProductPurchased("me.dravivan.crystals", null);
        awaitEngine("boughtCrystals");
    }

    @Test
    public void resultsGoToBillingOrTheActivityAndAForgedPurchaseBuysNothing() {
        MainActivity activity = startedWithPrice();
        activity.onActivityResult(0x10001, Activity.RESULT_OK, new Intent());
        assertEquals("Activity result delivered for unknown Fragment.",
                ShadowLog.getLogsForTag("FragmentActivity").get(0).msg);

        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk")
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"me.dravivan.crystals\",\"purchaseToken\":\"t\"}");
        // This result must add no second FragmentActivity log, and with its made-up signature it
        // must buy no crystals.
        activity.onActivityResult(32459, Activity.RESULT_OK, forged);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, engineCount("boughtCrystals"));
        assertEquals(1, ShadowLog.getLogsForTag("FragmentActivity").size());
    }
}
