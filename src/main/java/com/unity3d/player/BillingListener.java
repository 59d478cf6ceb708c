/*
 * Implements the Play Billing purchase-update callback with an empty body, so each reported result
 * and purchase list is discarded.
 */
package com.unity3d.player;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

class BillingListener implements PurchasesUpdatedListener {
    /**
     * Nothing is read from either argument, so a null purchase list causes no error here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }
}
