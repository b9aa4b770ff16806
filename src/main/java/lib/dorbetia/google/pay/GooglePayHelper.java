/*
 * Bridges the game script and GooglePayManager for Play billing. Script-facing static methods
 * forward connect, purchase, subscribe, query, consume and acknowledge requests to the manager
 * singleton. The protected on* methods are called from within the package to raise named script
 * events such as google_pay_setup_finished or androidOnGooglePaySuccess. Where the script passes
 * an int callback, the manager's result is relayed to it through callLocalScriptFunction as a
 * code, a message and a payload, and product and purchase data are handed over as JSON strings.
 */
package lib.dorbetia.google.pay;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.brisarex.lib.CommonUtils;
import org.json.JSONObject;

import static org.brisarex.lib.CommonUtils.callLocalScriptFunction;
import static org.brisarex.lib.CommonUtils.callScriptFunction;
import static org.brisarex.lib.CommonUtils.tryLogic;

public class GooglePayHelper {
    /**
     * getInstance creates this lazily on first use and reuses it afterwards, but no static method
     * here reads it.
     */
    private static GooglePayHelper googlePayHelper = null;

    public static GooglePayHelper getInstance() {
        if (googlePayHelper == null) {
            googlePayHelper = new GooglePayHelper();
        }

        return googlePayHelper;
    }

    /**
     * 初始化Google支付功能，建立和Google服务的连接（异步）
     */
    public static void initialize(Activity activity) {
        GooglePayManager.getInstance().initialize(activity);
    }

    /**
     * 供java底层调用, 表示GooglePlay服务的链接已经就绪，可以进行商品查询动作
     */
    protected static void onSetupFinished(int code, String msg) {
        // The setup code and message reach the script unchanged and in that order.
        callScriptFunction("google_pay_setup_finished", code, msg);
    }

    /**
     * 供java底层调用, 表示GooglePlay服务的链接已经被关闭，需要进行"断线重连"
     */
    protected static void onServiceDisconnected() {
        callScriptFunction("google_pay_service_disconnected");
    }

    /**
     * 供java底层调用，表示支付过程中的失败回调
     */
    protected static void onBillingFailed(GooglePayOrder order, String err) {
        // Arguments go to the script as error text, subscribe flag, product id and request order
        // id, so order must not be null.
        callScriptFunction("google_pay_billing_failed", err, order.isSubscribe, order.productId, order.orderId);
    }

    /**
     * 供java底层调用，表示支付过程中的成功回调
     */
    protected static void onReceivePurchase(String orderId, String type, Purchase purchase) {
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(CommonUtils.activity());
        JSONObject record = new JSONObject();
        tryLogic(() -> {
            // With no signed-in account, google_id and google_email are sent as empty strings.
            record.put("google_id", googleSignInAccount != null ? googleSignInAccount.getId() : "");
            record.put("google_email", googleSignInAccount != null ? googleSignInAccount.getEmail() : "");
            record.put("data", purchase.getOriginalJson());
            record.put("sign", purchase.getSignature());
            record.put("type",  type ); // 表示商品还是订阅
            // isSubscribe is true only when type equals "subs" ignoring case: "SUBS" gives true,
            // while "inapp" gives false.
            record.put("isSubscribe", "subs".equalsIgnoreCase(type));
            record.put("orderId", orderId); // 表示此次请求的唯一ID，不是发票号
            record.put("versionCode", "v4");
        });

        // The orderId is sent twice, once as the first argument and once inside the JSON record.
        callScriptFunction("androidOnGooglePaySuccess", orderId, record.toString());
    }

    /**
     * GooglePlay服务连接是否就绪
     */
    public static boolean isConnectionReady() {
        return GooglePayManager.getInstance().isConnected();
    }

    public static void tryConnectService() {
        GooglePayManager.getInstance().startConnection();
    }

    // 处理购买前请求
    public static void startPurchaseProcess(String orderId, String productId) {
        // Purchases and subscriptions share one launch path. Only the GooglePayOrder subscribe
        // flag, false here and true for subscriptions, tells them apart.
        GooglePayManager.getInstance().launchBillingFlow(new GooglePayOrder(false, productId, orderId));
    }

    // 处理订阅前请求
    public static void startSubscribeProcess(String orderId, String productId, String oldSkus) {
        GooglePayManager.getInstance().launchBillingFlow(new GooglePayOrder(true, productId, orderId));
    }

    /**
     * 表示与Google Play的连接是否支持指定功能，使用[BillingClient.FeatureType]类中所定义的常量：
     * 1. SUBSCRIPTIONS                      // 支持订阅
     * 2. SUBSCRIPTIONS_UPDATE               // 支持切换已经购买的订阅选项
     * 3. IN_APP_ITEMS_ON_VR                 // 支持VR中商品的查询和购买
     * 4. SUBSCRIPTIONS_ON_VR                // 支持VR中订阅商品的查询和购买
     * 5. PRICE_CHANGE_CONFIRMATION          // 支持价格变更确认
     */
    public static boolean isFeatureSupported(String featureType) {
        return GooglePayManager.getInstance().isFeatureSupported(featureType);
    }

    /**
     * 表示该手机是否支持订阅功能，调用[isFeatureSupported]完成检测
     */
    public static boolean isSubscribeSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
    }

    /**
     * 检查当前OrderId的交易结果
     */
    public static int checkOBuyResult(String orderId) {
        // The int status comes from the manager unchanged.
        return GooglePayManager.getInstance().checkBillingResult(orderId);
    }

    /**
     * 刷新商品库存，需要注意的是，会更新所有可用的商品库存（包括订阅和非订阅）
     */
    public static boolean requestInventoryRefresh() {
        // The owned-purchase query runs once for each flag value, and true is returned whatever
        // either query's outcome.
        GooglePayManager.getInstance().queryOwnedPurchases(true);
        GooglePayManager.getInstance().queryOwnedPurchases(false);
        return true;
    }

    /**
     * 供游戏方获取某些未知的商品列表信息，回调结果返回字符串
     */
    public static void getProductsInfo(boolean isSubscribe, String ids, int callback) {
        // The manager receives the inverted flag, so isSubscribe false becomes true. Each
        // SkuDetails is stored under its id as its raw JSON text, so the script gets an object
        // whose values are strings, and an empty map yields "{}".
        GooglePayManager.getInstance().readSkusDetails(!isSubscribe, ids, (code, msg, map) -> {
            JSONObject record = new JSONObject();
            for (String id : map.keySet()) {
                SkuDetails  skuDetails = map.get(id);
                tryLogic(() -> record.put(id, skuDetails.getOriginalJson()));
            }

            callLocalScriptFunction(callback, code, msg, record.toString());
        });
    }

    /**
     * 根据商品id获取商品信息详情
     * @param isSubscribe 商品是否是订阅型号
     * @param skuId       商品id
     * @param callback    结果回调
     */
    public static void readSkuDetails(boolean isSubscribe, String skuId, int callback) {
        // The flag is inverted here just as in getProductsInfo, and a null details object is
        // forwarded as a null payload instead of being dereferenced.
        GooglePayManager.getInstance().readSkuDetails(
                !isSubscribe,
                skuId,
                (code, msg, details) ->
                        callLocalScriptFunction(callback, code, msg, details == null ? null : details.getOriginalJson()));
    }

    /**
     * 根据OrderID消费指定商品
     */
    public static void consumePurchaseByOrderId(String orderId, int callback) {
        // The manager's code, message and payload are relayed to the script callback as they are,
        // and the acknowledge and token-based consume methods below do the same.
        GooglePayManager.getInstance().consumePurchaseByOrderId(orderId, (code, msg, o) -> callLocalScriptFunction(callback, code, msg, o));
    }

    /**
     * 根据[PurchaseToken]消费指定商品
     */
    public static void consumePurchaseByToken(String purchaseToken, int callback) {
        GooglePayManager.getInstance().consumePurchaseByToken(purchaseToken,
                (code, msg, o) -> callLocalScriptFunction(callback, code, msg, o));
    }

    /**
     * 根据OrderID发送证书给后台
     */
    public static void acknowledgePurchaseByOrderId(String orderId, int callback) {
        GooglePayManager.getInstance().acknowledgePurchaseByOrderId(orderId, (code, msg, o) -> callLocalScriptFunction(callback, code, msg, o));
    }

    /**
     * 根据[PurchaseToken]发送证书给后台
     */
    public static void acknowledgePurchaseByToken(String purchaseToken, int callback) {
        GooglePayManager.getInstance().acknowledgePurchaseByToken(purchaseToken, (code, msg, o) -> callLocalScriptFunction(callback, code, msg,  o));
    }

    /**
     * 销毁现有对象，中断和Google方的连接
     */
    public static void destroy() {
        GooglePayManager.getInstance().destroy();
    }

    public static void setDebug(boolean value) {
        GooglePayManager.getInstance().setDebug(value);
    }

    public static boolean handleBuyResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
