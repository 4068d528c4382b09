/*
 * Base activity that forwards every activity result to the purchasing service from the injected
 * factory, so a waiting GooglePurchasingService purchase can wake.
 */
package com.elrivik.andersen.patternbook.purchasing;

import android.content.Intent;

import com.elrivik.andersen.patternbook.utils.DpsFragmentActivity;

import javax.inject.Inject;

/**
 * Base activity for in-app billing. Activity results are forwarded to the current purchasing service's
 * handleActivityResult().
 */
public abstract class PurchasingActivity extends DpsFragmentActivity {
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skipped when the factory has no service. The handled flag that handleActivityResult
        // returns is not used here.
        if (_purchasingServiceFactory.getPurchasingService() != null) {
            _purchasingServiceFactory.getPurchasingService().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
