/*
 * Builds the Play Billing client for the premium screen and keeps the upgrade state as an expiry
 * time in the private "AppLock" preferences. updateTimeUpgrade writes that expiry under "Time",
 * and isUpgraded compares it with the current clock in seconds, so callers must store seconds.
 */
package com.cyrivia.applock.screen.premium;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

public class BillingClientSetup {
    public static final String ITEM_SUB_MONTH = "sub_app_lock_month";
    public static final String ITEM_SUB_YEAR = "sub_app_lock_year";
    public static final String ITEM_BUY_SUB = "sub_app_lock_new";

    private static final String key = "Upgraded";
    private static final String NAME_APP = "AppLock";

    private static BillingClient instance;


    /**
     * Returns the held client when one exists; otherwise it returns a newly built client that
     * reports purchases to the given listener.
     */
    public static BillingClient getInstance(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {

        if (instance == null) {
            return setupBillingClient(context, purchasesUpdatedListener);
        }
        return instance;
    }

    private static BillingClient setupBillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        return BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();
    }

    /**
     * A missing "Time" entry reads as 0, so no stored expiry means not upgraded. With an expiry of
     * 1000, second 1000 still counts as upgraded and second 1001 does not.
     */
    public static boolean isUpgraded(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_APP, Context.MODE_PRIVATE);
        long expiryTimeSeconds = sharedPreferences.getLong("Time", 0);
        long nowSeconds = System.currentTimeMillis() / 1000;
        return nowSeconds <= expiryTimeSeconds;
    }

    public static void updateTimeUpgrade(Context context, long time) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("Time", time);
        editor.apply();
    }
}
