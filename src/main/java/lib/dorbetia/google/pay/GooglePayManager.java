package lib.dorbetia.google.pay;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brisarex.lib.CommonUtils;
import org.json.JSONArray;

public class GooglePayManager implements BillingClientStateListener, PurchasesUpdatedListener, PurchasesResponseListener {
    private static final String TAG = "BADAM_GOOGLE_PAY";
    /**
     * Created on the first getInstance call; all the maps below are static, so every caller shares
     * one cache and one result table.
     */
    private static GooglePayManager instance;
    private BillingClient billingClient;
    private static final Map<String, SkuDetails> skus2detailsMap = new HashMap<>();
    private static final Map<String, Purchase> order2purchaseMap = new HashMap<>();
    private static final Map<String, Integer> order2resultMap = new HashMap<>();
    private static final Map<Integer, String> code2nameMap = new HashMap<>();

    /**
     * Static flag, even though setDebug is an instance method; it gates log output and decides
     * whether Ignorable and Cancellation exceptions are forwarded to CommonUtils.
     */
    private static boolean isDebug = false;
    public void setDebug(boolean value) {
        isDebug = value;
    }

    public static GooglePayManager getInstance() {
        if(instance == null) instance = new GooglePayManager();
        return instance;
    }

    /**
     * Fills the code-to-name table that getRspDesc uses; any code not listed here is shown as
     * UNKNOWN_ERROR.
     */
    private GooglePayManager(){
        code2nameMap.put(BillingClient.BillingResponseCode.SERVICE_TIMEOUT,"SERVICE_TIMEOUT");
        code2nameMap.put(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,"FEATURE_NOT_SUPPORTED");
        code2nameMap.put(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,"SERVICE_DISCONNECTED");
        code2nameMap.put(BillingClient.BillingResponseCode.OK,"OK");
        code2nameMap.put(BillingClient.BillingResponseCode.USER_CANCELED,"USER_CANCELED");
        code2nameMap.put(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,"SERVICE_UNAVAILABLE");
        code2nameMap.put(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,"BILLING_UNAVAILABLE");
        code2nameMap.put(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,"ITEM_UNAVAILABLE");
        code2nameMap.put(BillingClient.BillingResponseCode.DEVELOPER_ERROR,"DEVELOPER_ERROR");
        code2nameMap.put(BillingClient.BillingResponseCode.ERROR,"ERROR");
        code2nameMap.put(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,"ITEM_ALREADY_OWNED");
        code2nameMap.put(BillingClient.BillingResponseCode.ITEM_NOT_OWNED,"ITEM_NOT_OWNED");
    }

    public void initialize(Activity activity) {
        log("initialize");
        // Repeated calls are ignored while a client exists; only destroy clears it so that a new
        // one can be built.
        if(billingClient != null) return;

        // The manager registers itself as the purchases listener, so every purchase update lands
        // in onPurchasesUpdated.
        billingClient = BillingClient
                        .newBuilder(activity)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
        startConnection();
    }

    public void destroy() {
        log("destroy");
        if(billingClient == null) return;
        billingClient.endConnection();
        // After this, isConnected returns false, startConnection does nothing, and initialize can
        // build a fresh client.
        billingClient = null;
    }

    public void startConnection() {
        log("startConnection");
        if(billingClient == null) return;
        // Connects only when not ready, so a live connection is never restarted; the outcome
        // arrives in onBillingSetupFinished because this object is the state listener.
        if(!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    public boolean isConnected() {
        if(billingClient == null) return false;
        return billingClient.isReady();
    }

    @Override
    public void onBillingServiceDisconnected() {
        log("onBillingServiceDisconnected");
        // No reconnect happens here; calling startConnection again is left to the caller.
        GooglePayHelper.onServiceDisconnected();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int code = billingResult.getResponseCode();
        String msg = billingResult.getDebugMessage();
        String rsp_desc = getRspDesc(code);
        log("onBillingSetupFinished:" + rsp_desc);
        // The message is the getRspDesc text followed by the library's debug message, for example
        // "ERR_CODE:0,ERR_NAME:OK|=|" plus any debug text.
        GooglePayHelper.onSetupFinished(code,rsp_desc + msg);
    }

    /**
     * Linear scan over the cached purchases; returns null when no cached purchase carries this
     * token.
     */
    public Purchase getPurchaseByPurchaseToken(String token){
        for (Map.Entry<String, Purchase> entry : order2purchaseMap.entrySet()) {
            Purchase purchase = entry.getValue();
            if(token.equals(purchase.getPurchaseToken())){
               return purchase;
            }
        }
        return null;
    }
////////////////////////////////////////////
//
// Consume
//
////////////////////////////////////////////
    public interface ConfirmMessage {
        public void onMessage(int code, String msg, String token);
    }

    public interface AcknowledgeMessage {
        public void onMessage(int code, String msg);
    }

    public void consumePurchaseByToken(String purchaseToken, ConfirmMessage message) {
        log("comsumePurchaseByToken:" + purchaseToken);
        ConsumeParams consumeParams = ConsumeParams
                                        .newBuilder()
                                        .setPurchaseToken(purchaseToken)
                                        .build();
        billingClient.consumeAsync(consumeParams,(billingResult,outToken) -> {
            log("onConsumeResponse");
            Purchase purchase = getPurchaseByPurchaseToken(outToken);
            int code = billingResult.getResponseCode();
            String msg = billingResult.getDebugMessage();
            if(purchase != null && code == BillingClient.BillingResponseCode.OK) {
                order2purchaseMap.remove(
                    purchase.getAccountIdentifiers().getObfuscatedAccountId()
                );
            }
            String rsp_desc = getRspDesc(code);
            message.onMessage(code,rsp_desc + msg,outToken);
        });
    }


    public void consumePurchaseByOrderId(String orderId,ConfirmMessage message){
        log("consumePurchaseByOrderId:" + orderId);
        if(message == null) message = (code,msg,token) -> {};

        Purchase purchase = order2purchaseMap.get(orderId);
        // Replies with "INVALID_STATUS:false" when disconnected, or "INVALID_STATUS:true" when
        // connected but the order id has no cached purchase, for example because it was already
        // consumed.
        if(!isConnected() || purchase == null) {
            message.onMessage(BillingClient.BillingResponseCode.ERROR,"INVALID_STATUS:" + isConnected(),"");
            return;
        }

        consumePurchaseByToken(purchase.getPurchaseToken(),message);
    }

////////////////////////////////////////////
//
// Acknowledge
//
////////////////////////////////////////////
    public void acknowledgePurchaseByToken(String purchaseToken, ConfirmMessage message) {
        log("acknowledgePurchaseByToken:" + purchaseToken);
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            log("onAcknowledgePurchaseResponse");
            int code = billingResult.getResponseCode();
            String msg = billingResult.getDebugMessage();
            // Unlike the consume path, a null message is tolerated here, and the reply echoes the
            // input token.
            if(message == null) return;
            String rsp_desc = getRspDesc(code);
            message.onMessage(code,rsp_desc + msg,purchaseToken);
        });
    }

    public void acknowledgePurchaseByOrderId(String orderId,ConfirmMessage message) {
        log("acknowledgePurchaseByOrderId:" + orderId);
        if(message == null) message = (code, msg, token) -> {};

        Purchase purchase = order2purchaseMap.get(orderId);
        if(!isConnected() || purchase == null) {
            message.onMessage(BillingClient.BillingResponseCode.ERROR,"INVALID_STATUS:" + isConnected(),"");
            return;
        }

        // Acknowledging leaves the purchase in order2purchaseMap, so a later consume by the same
        // order id still finds it.
        acknowledgePurchaseByToken(purchase.getPurchaseToken(),message);
    }

////////////////////////////////////////////
//
// QueryDetails
//
////////////////////////////////////////////

    public interface SkusDetailsMessage {
        public void onMessage(int code, String msg, Map<String,SkuDetails> skusDetails);
    }
    public interface SkuDetailsMessage {
        public void onMessage(int code, String msg, SkuDetails skusDetails);
    }

    /**
     * Each response adds to the shared skus2detailsMap cache, but the caller receives only the
     * details returned by this query.
     */
    private static class SkuDetailsListener implements SkuDetailsResponseListener {
        private SkusDetailsMessage message;
        public SkuDetailsListener(SkusDetailsMessage message){
            this.message = message;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList){
            int code = billingResult.getResponseCode();
            String msg = billingResult.getDebugMessage();
            String rsp_desc = getRspDesc(code);
            log("onSkuDetailsResponse:" + rsp_desc);


            // A null list is treated as empty, so the caller still receives the response code with
            // an empty map.
            List<SkuDetails> list = (skuDetailsList == null) ? new ArrayList<>() : skuDetailsList;
            Map<String,SkuDetails> map = new HashMap<>();
            for(SkuDetails details: list) {
                skus2detailsMap.put(details.getSku(),details);
                map.put(details.getSku(),details);
            }
            if(this.message != null) this.message.onMessage(code,rsp_desc + msg,map);
        }
    }

    public void readSkusDetails(boolean isInApp,String skusJson,SkusDetailsMessage message) {
        log("querySkuDetails:" + isInApp + "," + skusJson);
        try{
            JSONArray jsonSkus = new JSONArray(skusJson);
            ArrayList<String> skus = new ArrayList<>();
            for (int i = 0; i < jsonSkus.length(); i++) {
                skus.add(jsonSkus.getString(i));
            }
            Map<String,SkuDetails> skusDetails = new HashMap<>();
            // The cache answers only if every requested sku is present; one miss re-queries all of
            // them. For example, ["a","b"] with only "a" cached queries both. An empty array
            // returns OK with an empty map.
            boolean canReturnMap = true;
            for(String k : skus) {
                if(skus2detailsMap.containsKey(k)) {
                    skusDetails.put(k,skus2detailsMap.get(k));
                } else {
                    canReturnMap = false;
                }
            }
            if(canReturnMap) {
                // The cache-hit message is the bare name "OK", not the getRspDesc format used for
                // live responses.
                message.onMessage(BillingClient.BillingResponseCode.OK,code2nameMap.get(BillingClient.BillingResponseCode.OK),skusDetails);
                return;
            }

            String type = isInApp ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsListener(message));

        } catch (Throwable e) {
            CommonUtils.notifyJavaExceptionToScript(e);
            message.onMessage(BillingClient.BillingResponseCode.ERROR,code2nameMap.get(BillingClient.BillingResponseCode.ERROR),new HashMap<>());
        }
    }
    public void readSkuDetails(boolean isInApp,String product_id,SkuDetailsMessage message) {
        // Single-product version; a null message is allowed and is checked before each reply.
        if(skus2detailsMap.containsKey(product_id)) {
            if(message != null) message.onMessage(BillingClient.BillingResponseCode.OK,code2nameMap.get(BillingClient.BillingResponseCode.OK),skus2detailsMap.get(product_id));
            return;
        }
        // For example, "gem_pack" becomes ["gem_pack"], which readSkusDetails parses back into a
        // one-element list.
        String skus_json = "[\"" + product_id +  "\"]";
        readSkusDetails(isInApp,skus_json,(code,msg,detail_map) -> {
            // The entry is null when Play returned no details for this id.
            if(message != null) message.onMessage(code,msg,detail_map.get(product_id));
        });
    }
////////////////////////////////////////////
//
// QueryOwnedPurchases
//
////////////////////////////////////////////
    public void queryOwnedPurchases(boolean isInApp) {
        log("queryOwnedPurchases:" + isInApp);
        // Skipped silently when not connected; results arrive in onQueryPurchasesResponse and go
        // through onReceivePurchase.
        if(!isConnected()) return;
        String type = isInApp ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
        billingClient.queryPurchasesAsync(type,this);
    }

////////////////////////////////////////////
//
// BillingFlow
//
////////////////////////////////////////////
    private static GooglePayOrder currentOrder = null;
    /** Returns the stored result of an order once and clears it; -1000 if there is none. **/
    public int checkBillingResult(String orderId) {
        int result = -1000;
        if(!order2resultMap.containsKey(orderId)) return -1000;
        // The entry is removed as it is read, so a second call for the same order returns -1000.
        synchronized (order2resultMap) {
            result = order2resultMap.get(orderId);
            order2resultMap.remove(orderId);
        }
        return result;
    }
    private void setBillingResult(String orderId,int result) {
        log("setBillingResult:" + orderId + "," + result + "," + (currentOrder == null));
        synchronized (order2resultMap) {
            order2resultMap.put(orderId,result);
        }

        // Clears currentOrder only when the ids match, so a result for some other purchase, such
        // as one restored by a query, does not release the order in progress.
        if(currentOrder != null && orderId.equals(currentOrder.orderId)) {
            currentOrder = null;
        }
    }
    public void launchBillingFlow(GooglePayOrder order) {
        try{
            log("launchBillingFlow:" + order.isSubscribe + "," + order.productId + "," + order.orderId);
            // If a second launch arrives while one is pending, the catch below reports the new
            // order as failed and stores -100 under its id. That id does not match currentOrder,
            // so the first order stays in progress.
            if(currentOrder != null){
                throw new Exception("PROCESSING_ORDER_FOUND");
            }
            currentOrder = order;
            // The product type is inverted from isSubscribe. The callback ignores the details it
            // receives, because continueBillingFlow reads them again from the cache.
            readSkuDetails(!currentOrder.isSubscribe,currentOrder.productId,(code,msg,details) -> {
                continueBillingFlow(code,msg);
            });
        } catch (Throwable e) {
            // Non-Ignorable throwables are always forwarded; Ignorable ones are forwarded only in
            // debug mode.
            if(e instanceof Ignorable) {
                if(isDebug) CommonUtils.notifyJavaExceptionToScript(e);
            } else {
                CommonUtils.notifyJavaExceptionToScript(e);
            }
            GooglePayHelper.onBillingFailed(order,CommonUtils.getMessageFromThrowable(e));
            fixBillingIssue();
            setBillingResult(order.orderId,-100);
        }
    }
    private void continueBillingFlow(int code,String msg) {
        try {
            // Query failures populate nothing, so a failed lookup shows up here as a missing entry
            // and is stored as -102.
            SkuDetails skuDetails = skus2detailsMap.get(currentOrder.productId);

            if(skuDetails == null) {
                GooglePayHelper.onBillingFailed(currentOrder,String.format("DETAILS_NOT_FOUND:%d %s",code,msg));
                fixBillingIssue();
                setBillingResult(currentOrder.orderId,-102);
                return;
            }
            if(!isConnected()) {
                GooglePayHelper.onBillingFailed(currentOrder,String.format("CONNECTION_IS_INVALID:%d %s",code,msg));
                fixBillingIssue();
                setBillingResult(currentOrder.orderId,-103);
                return;
            }
            // Checked for every order, but only a subscription order fails on it (-104).
            boolean isFeatureSupported = isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if(currentOrder.isSubscribe && !isFeatureSupported) {
                GooglePayHelper.onBillingFailed(currentOrder, String.format("SUBSCRIBE_NOT_SUPPORTED:%d %s", code, msg));
                fixBillingIssue();
                setBillingResult(currentOrder.orderId,-104);
                return;
            }
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
            // These two ids are how onReceivePurchase later maps a returned Purchase back to its
            // order and its type.
            builder.setObfuscatedAccountId(currentOrder.orderId);
            builder.setObfuscatedProfileId(currentOrder.isSubscribe ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
            // An OK result only means the flow started. The outcome comes later through
            // onPurchasesUpdated, and currentOrder stays set until then.
            BillingResult billingResult = billingClient.launchBillingFlow(CommonUtils.activity(), builder.build());
            code = billingResult.getResponseCode();
            msg = billingResult.getDebugMessage();
            if(code != BillingClient.BillingResponseCode.OK) {
                // A launch that does not return OK is reported like any other error and stored as
                // -101.
                throw new Ignorable(getRspDesc(code) + msg);
            }
        } catch (Throwable e) {
            if(e instanceof Ignorable) {
                if(isDebug) CommonUtils.notifyJavaExceptionToScript(e);
            } else {
                CommonUtils.notifyJavaExceptionToScript(e);
            }
            GooglePayHelper.onBillingFailed(currentOrder,CommonUtils.getMessageFromThrowable(e));
            fixBillingIssue();
            setBillingResult(currentOrder.orderId,-101);
        }
    }

    /**
     * Re-queries owned purchases of both types; those results go through onReceivePurchase and may
     * store results for pending orders. It then loads details for the current product under both
     * types; readSkuDetails fetches only when the product is not already cached.
     */
    public void fixBillingIssue() {
        queryOwnedPurchases(true);
        queryOwnedPurchases(false);
        if(currentOrder == null) return;
        readSkuDetails(true,currentOrder.productId,null);
        readSkuDetails(false,currentOrder.productId,null);
    }
////////////////////////////////////////////
//
// Purchase callbacks
//
////////////////////////////////////////////
    private class Ignorable extends Exception {
        public Ignorable(String message){
            super(message);
        }
    }
    private class Cancellation extends Exception {
        public Cancellation(String message){
            super(message);
        }
    }
    /**
     * isPurchased is used only in the log line, so updates and query results are handled the same
     * way.
     */
    private void onReceivePurchase(boolean isPurchased,BillingResult billingResult, List<Purchase> purchases) {
        try{
            log("onReceivePurchase:" + isPurchased);
            List<Purchase> input = (purchases == null) ? new ArrayList<>() : purchases;
            for(Purchase purchase : input) {
                log("onReceivePurchase-item:" + purchase.getSkus());
                String orderId       = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                String orderTag      = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                String productId     = purchase.getSkus().get(0);
                order2purchaseMap.put(orderId,purchase);

                // Each returned purchase is stored as OK, which also releases currentOrder when
                // its order id matches.
                setBillingResult(orderId,BillingClient.BillingResponseCode.OK);
                GooglePayHelper.onReceivePurchase(orderId,orderTag,purchase);
            }

            int code = billingResult.getResponseCode();
            String msg = billingResult.getDebugMessage();

            // Items are processed before the code is checked. Non-OK codes are turned into
            // exceptions so that all error paths share one reporting block.
            if(code == BillingClient.BillingResponseCode.OK) {
                return;
            } else if(code == BillingClient.BillingResponseCode.USER_CANCELED) {
                throw new Cancellation(getRspDesc(code) + msg);
            } else {
                throw new Ignorable(getRspDesc(code) + msg);
            }
        } catch (Throwable e) {
            if(e instanceof Ignorable || e instanceof Cancellation ) {
                if(isDebug) CommonUtils.notifyJavaExceptionToScript(e);
            } else {
                CommonUtils.notifyJavaExceptionToScript(e);
            }

            // An order is still current here only if no matching purchase cleared it. Its stored
            // result is the raw billing code, for example USER_CANCELED, and a failed
            // owned-purchase query also fails it.
            if(currentOrder != null) {
                GooglePayHelper.onBillingFailed(currentOrder,CommonUtils.getMessageFromThrowable(e));
                fixBillingIssue();
                setBillingResult(currentOrder.orderId,billingResult.getResponseCode());
            }
        }
    }
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        onReceivePurchase(true,billingResult,list);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        onReceivePurchase(false,billingResult,list);
    }

////////////////////////////////////////////
//
// GetRspDesc
//
////////////////////////////////////////////
    public static String getRspDesc(int code) {
        // For example, an unmapped code 99 gives "ERR_CODE:99,ERR_NAME:UNKNOWN_ERROR|=|"; callers
        // append the debug message after the marker.
        return "ERR_CODE:" + code + "," + "ERR_NAME:" + (code2nameMap.containsKey(code) ? code2nameMap.get(code) : "UNKNOWN_ERROR") + "|=|";
    }

    public boolean isFeatureSupported(String type){
        try {
            // Returns false for any code other than OK, and also when the call throws, such as
            // when no client exists.
            int code = billingClient.isFeatureSupported(type).getResponseCode();
            return code == BillingClient.BillingResponseCode.OK;
        } catch (Throwable e) {
            CommonUtils.notifyJavaExceptionToScript(e);
            return false;
        }
    }

////////////////////////////////////////////
//
// @Log.e
//
////////////////////////////////////////////
    private static void log(String msg) {
        // Only in debug mode; output is wrapped as "LOG:=:message:=:END" under TAG at error level.
        if(!isDebug) return;
        Log.e(TAG,"LOG:=:" + msg + ":=:END");
    }
}
