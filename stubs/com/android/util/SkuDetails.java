/*
 * Small replacement for the billing helper's product details, which no registry serves: it keeps
 * the store's JSON for a product.
 */
package com.android.util;

public class SkuDetails {
    private final String mJson;

    public SkuDetails(String jsonSkuDetails) {
        mJson = jsonSkuDetails;
    }

    public String getOriginalJson() {
        return mJson;
    }
}
