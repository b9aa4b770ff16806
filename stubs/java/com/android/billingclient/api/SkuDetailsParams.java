// Stand-in for Play Billing's SkuDetailsParams: a product type and the skus asked about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a product type and the skus to query; this stub's build() accepts an unset type, whereas
 * Play Billing's throws IllegalArgumentException.
 */
public class SkuDetailsParams {
    final String skuType;
    final List<String> skus;

    private SkuDetailsParams(String skuType, List<String> skus) {
        this.skuType = skuType;
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String skuType;
        private List<String> skus = new ArrayList<>();

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skuType, skus);
        }
    }
}
