/*
 * Exposes Google sign-in, Play billing, Play services checks and the advertising ID to the game
 * script as static calls that mostly forward to GoogleLoginHelper, GooglePayHelper and
 * GooglePlayHelper. init ties these helpers to the host activity's lifecycle. On create it builds
 * the sign-in client and starts billing, on destroy it tears billing down, and every activity
 * result goes to both the login and the pay handler. Methods that need an Activity take it from
 * CommonUtils.activity(), so that activity must exist when they are called.
 */
package lib.dorbetia.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

import lib.dorbetia.google.login.GoogleLoginHelper;
import lib.dorbetia.google.pay.GooglePayHelper;
import lib.dorbetia.google.play.GooglePlayHelper;

import org.brisarex.lib.CommonUtils;

public class Google {

    public static void init() {
        // Each callback is registered under an event-name key, and the cast picks the callback
        // interface whose parameter count matches that event, here a single Activity argument.
        CommonUtils.addLogicAppCallback("AppActivity-onCreate", (CommonUtils.P1Callback<Activity>) activity -> {
            // google-login
            GoogleLoginHelper.initGoogleLogin(CommonUtils.activity());

            // google-pay
            GooglePayHelper.getInstance();
            GooglePayHelper.initialize(CommonUtils.activity());
        });
        // Destroy goes through GooglePayHelper to the billing manager and ends the Play billing
        // connection that onCreate set up.
        CommonUtils.addLogicAppCallback("AppActivity-onDestroy", (CommonUtils.EmptyCallback) () -> {
            // google-pay
            GooglePayHelper.getInstance();
            GooglePayHelper.destroy();
        });
        // Both handlers see every activity result, but the login handler acts only when the
        // request code equals its own sign-in code, so other results pass through it untouched.
        CommonUtils.addLogicAppCallback("AppActivity-onActivityResult", (CommonUtils.P3Callback<Integer, Integer, Intent>) (requestCode, resultCode, intent) -> {
            // google-login
            GoogleLoginHelper.handleGoogleSignInResult(requestCode, intent);

            // google-pay
            GooglePayHelper.getInstance();
            GooglePayHelper.handleBuyResult(requestCode, resultCode, intent);
        });
    }

    /**
     * 连接是否准备就绪
     * @return true 可以支付 / false 不可支付
     */
    public static boolean isConnectionReady() {
        return GooglePayHelper.isConnectionReady();
    }

    /**
     * 尝试连接Google商店
     */
    public static void tryConnectService() {
        GooglePayHelper.tryConnectService();
    }

    // --------------------------- google-login --------------------------

    /**
     * 获取Google登陆结果
     *
     * @return 结果字符串：isSuccess/token/userId/email/message
     */
    public static String getLoginResult() {
        return GoogleLoginHelper.getGoogleLoginResult();
    }

    /**
     * 发起Google登陆
     *
     * @return true 发起成功, false : 发起失败
     */
    public static boolean login() {
        return GoogleLoginHelper.startGoogleLogin(CommonUtils.activity());
    }

    /**
     * Google退出登陆
     *
     * @return true   : 退出登陆成功, false : 退出登陆失败
     */
    public static boolean logout() {
        return GoogleLoginHelper.startGoogleLogout(CommonUtils.activity());
    }

    // -------------------------- google-pay --------------------------

    /**
     * 发起支付流程
     */
    public static void pay(String orderId, String productId) {
        GooglePayHelper.getInstance();
        GooglePayHelper.startPurchaseProcess(orderId, productId);
    }

    /**
     * 发起订阅流程
     */
    public static void subscribe(String orderId, String productId, String planId) {
        GooglePayHelper.getInstance();
        GooglePayHelper.startSubscribeProcess(orderId, productId, planId);
    }

    /**
     * 当前设备是否支持订阅
     */
    public static boolean canSubscribe() {
        GooglePayHelper.getInstance();
        return GooglePayHelper.isSubscribeSupported();
    }

    /**
     * 检查订单支付结果
     */
    public static int checkOrderResult(String orderId) {
        GooglePayHelper.getInstance();
        return GooglePayHelper.checkOBuyResult(orderId);
    }

    /**
     * 刷新商品库存
     */
    public static boolean requestInventory() {
        GooglePayHelper.getInstance();
        return GooglePayHelper.requestInventoryRefresh();
    }

    /**
     * 消费指定商品（一般调用发生在商品发货后）
     *
     */
    public static void consumePurchaseByOrderId(String orderId, int callback) {
        GooglePayHelper.getInstance();
        GooglePayHelper.consumePurchaseByOrderId(orderId, callback);
    }

    /**
     * 获取Google Play服务可用性状态码
     */
    public static int getGoogleAvailabilityCode(boolean showDialog) {
        return GooglePlayHelper.getGoogleAvailabilityCode(CommonUtils.activity(), showDialog);
    }

    /**
     * 当前设备是否支持内置评价窗功能
     */
    public static boolean isShowReviewSupported() {
        return GooglePlayHelper.isShowReviewSupported(CommonUtils.activity());
    }

    /**
     * 方法功能说明：根据条件尝试判断是否显示评价窗
     * 参数：根据游戏内部发生事件为说明，可以在不同事件节点 调用
     */
    public static void tryShowReviewWindow(int arg) {
        GooglePlayHelper.tryShowReviewWindow(CommonUtils.activity(), arg);
    }

    /**
     * 获取指定商品列表的信息详情，一般发生在游戏拉起点
     */
    public static void getProductsInfo(boolean isGoods, String productIds, int callback) {
        // The flag is inverted twice on the way down. For example, isGoods true becomes
        // isSubscribe false here, and GooglePayHelper inverts that back to true for
        // readSkusDetails, so the manager receives the goods flag unchanged.
        GooglePayHelper.getProductsInfo(!isGoods, productIds, callback);
    }


    /**
     * 获取谷歌广告 id
     * @return gaid
     */
    public static String GetGAID(){
        // ga_id starts empty so that any failure below, or a null info, yields "" rather than
        // null.
        AdvertisingIdClient.Info info = null;
        String ga_id = "";
        // A missing Play services install, an I/O problem and any other exception are each only
        // logged. None is rethrown to the script.
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(CommonUtils.activity());
        } catch (IOException e) {
            Log.e("getGAID", "IOException");
        } catch (GooglePlayServicesNotAvailableException e1) {
            Log.e("getGAID", "GooglePlayServicesNotAvailableException");
        }catch (Exception e){
            Log.e("getGAID", "Exception:"+e.toString());
        }

        if (info != null) {
            ga_id = info.getId();
            Log.w("getGAID", "gaid:"+ga_id);
        }
        return ga_id;
    }
}
