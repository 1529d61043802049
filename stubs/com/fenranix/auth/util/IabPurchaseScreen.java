/*
 * Stand-in for Google Play's purchase screen (part of the billing stand-in, see IabHelper). No
 * payment can be made here, so it answers at once, unpaid: RESULT_CANCELED with billing unavailable.
 */
package com.fenranix.auth.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IabPurchaseScreen extends Activity {
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PAYLOAD = "developerPayload";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        finish();
    }
}
