// Stand-in for Play Billing's BillingClient: a store that has no products and answers every purchase
// as cancelled, until a test's own call (addStoreProduct, setNextPurchasePaid) says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    private static final String TAG = "Billing";

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The store's side, shared by every client: products by sku with their type, and the owned
    // (unconsumed) purchases with their type.
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, String> productTypes = new LinkedHashMap<>();
    private static final Map<Purchase, String> owned = new LinkedHashMap<>();
    private static boolean nextPurchasePaid;

    /** Test entry: the store sells this product as the given type (SkuType.INAPP or SkuType.SUBS). */
    public static synchronized void addStoreProduct(String skuType, SkuDetails details) {
        products.put(details.getSku(), details);
        productTypes.put(details.getSku(), skuType);
    }

    /** Test entry: the next purchase flow is paid (true) or cancelled (false, the default). */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    /** Test entry: an empty store again, with nothing owned and nothing paid. */
    public static synchronized void reset() {
        products.clear();
        productTypes.clear();
        owned.clear();
        nextPurchasePaid = false;
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult notConnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    public void startConnection(BillingClientStateListener listener) {
        Log.i(TAG, "startConnection");
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        Log.i(TAG, "endConnection");
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        Log.i(TAG, "querySkuDetails " + params.skuType + " " + params.skus);
        if (!ready) {
            listener.onSkuDetailsResponse(notConnected(), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                if (products.containsKey(sku) && productTypes.get(sku).equals(params.skuType)) {
                    found.add(products.get(sku));
                }
            }
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    /** Shows the purchase screen; its answer reaches the PurchasesUpdatedListener later, on the main looper. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails == null ? null : params.skuDetails.getSku();
        Log.i(TAG, "launchBillingFlow " + sku + " account=" + params.obfuscatedAccountId
                + " profile=" + params.obfuscatedProfileId);
        if (!ready) {
            return notConnected();
        }
        final String type;
        final boolean paid;
        synchronized (BillingClient.class) {
            type = productTypes.get(sku);
            if (type == null) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "no such product: " + sku);
            }
            paid = nextPurchasePaid;
            nextPurchasePaid = false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!paid) {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, "purchase cancelled"), null);
                return;
            }
            Purchase purchase = newPurchase(sku, params.obfuscatedAccountId, params.obfuscatedProfileId);
            synchronized (BillingClient.class) {
                owned.put(purchase, type);
            }
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase));
        });
        return result(BillingResponseCode.OK, "");
    }

    private Purchase newPurchase(String sku, String accountId, String profileId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", accountId);
            json.put("obfuscatedProfileId", profileId);
            json.put("acknowledged", false);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        Log.i(TAG, "queryPurchases " + skuType);
        if (!ready) {
            listener.onQueryPurchasesResponse(notConnected(), new ArrayList<>());
            return;
        }
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Map.Entry<Purchase, String> entry : owned.entrySet()) {
                if (entry.getValue().equals(skuType)) {
                    found.add(entry.getKey());
                }
            }
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Log.i(TAG, "consume " + params.purchaseToken);
        if (!ready) {
            listener.onConsumeResponse(notConnected(), params.purchaseToken);
            return;
        }
        boolean removed;
        synchronized (BillingClient.class) {
            removed = owned.keySet().removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        }
        listener.onConsumeResponse(removed
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "no owned purchase with this token"),
                params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Log.i(TAG, "acknowledge " + params.purchaseToken);
        if (!ready) {
            listener.onAcknowledgePurchaseResponse(notConnected());
            return;
        }
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }
}
