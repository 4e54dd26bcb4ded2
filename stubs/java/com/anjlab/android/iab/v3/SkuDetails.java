// Stand-in for the anjlab in-app billing library's listing details (com.anjlab.android.iab.v3.SkuDetails).
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String priceText;

    SkuDetails(String priceText) {
        this.priceText = priceText;
    }
}
