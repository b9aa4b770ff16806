/*
 * Tests the Google bridge (Google and GooglePayHelper): sign-in, the billing connection, product
 * queries, purchases, owned purchases, Play services availability, review and the advertising id.
 * Each test starts from an empty product list through BillingClient.reset and adds products with
 * sell. Results come back either from Google's getters or as xlua lines, which calls and call
 * parse into JSON arrays of their arguments. Billing callbacks get [response code, result text,
 * payload], where OK is the result text for code 0.
 */
package lib.dorbetia.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.ActivityTest;
import com.unity3d.player.DerivedUnityPlayerActivity;

import lib.dorbetia.google.pay.GooglePayHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

public class GoogleTest extends ActivityTest {
    /**
     * The result text the bridge gives a successful billing call.
     */
    private static final String OK = "ERR_CODE:0,ERR_NAME:OK|=|";

    @Before
    public void emptyStore() {
        // Starts each test from an empty product list, so only products added through sell exist.
        BillingClient.reset();
    }

    private static String sell(String type, String sku) throws Exception {
        // The same product JSON goes to the store and is what the test expects back as that
        // product's details.
        String json = "{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"$1\"}";
        BillingClient.addStoreProduct(type, new SkuDetails(json));
        return json;
    }

    /** Arguments of the script calls that start with the prefix (e.g. "local 7 "). */
    private static List<JSONArray> calls(String prefix) throws Exception {
        List<JSONArray> found = new ArrayList<>();
        // Strips the prefix and parses the rest as a JSON array, keeping every matching line in
        // log order.
        for (String line : logs("xlua")) if (line.startsWith(prefix)) found.add(new JSONArray(line.substring(prefix.length())));
        return found;
    }

    private static JSONArray call(String prefix) throws Exception {
        List<JSONArray> found = calls(prefix);
        // The most recent matching call; it throws if there was none.
        return found.get(found.size() - 1);
    }

    /** The record of the last purchase reported to the script, which must be the given order's. */
    private static JSONObject paid(String orderId) throws Exception {
        JSONArray args = call("global androidOnGooglePaySuccess ");
        assertEquals(orderId, args.getString(0));
        // Argument 0 is the order id, and argument 1 is a JSON record with data, sign, type,
        // isSubscribe and orderId.
        return new JSONObject(args.getString(1));
    }

    @Test
    public void signIn() throws Exception {
        assertTrue(Google.login());
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.intent.getAction());
        // Sign-in is started with request code 1 << 14, that is 16384.
        assertEquals(1 << 14, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "u1").putExtra(GoogleSignIn.EXTRA_EMAIL, "u1@mail.test")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "tok"));
        JSONObject result = new JSONObject(Google.getLoginResult());
        assertTrue(result.getBoolean("isSuccess"));
        assertEquals("u1", result.getString("userId"));
        assertEquals("u1@mail.test", result.getString("email"));
        assertEquals("tok", result.getString("token"));

        Google.login();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel without data fails; a cancel with an empty Intent also fails, and its message
        // carries the sign-in cancel status code.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertFalse(new JSONObject(Google.getLoginResult()).getBoolean("isSuccess"));
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, new Intent());
        result = new JSONObject(Google.getLoginResult());
        assertFalse(result.getBoolean("isSuccess"));
        assertTrue(result.getString("message").contains("error_code:" + GoogleSignIn.STATUS_CANCELED));

        // Logout clears both the bridge's result and the last signed-in account.
        assertTrue(Google.logout());
        assertNull(Google.getLoginResult());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void billingConnection() throws Exception {
        assertTrue(Google.isConnectionReady());
        // Destroying the activity ends the billing connection; a new launch connects again and
        // reports setup finished with code 0 and OK.
        controller.pause().stop().destroy();
        assertEquals("endConnection", lastLog("Billing"));
        assertFalse(Google.isConnectionReady());
        // Clearing the log makes call find the new launch's setup line rather than the first
        // launch's.
        ShadowLog.clear();
        controller = Robolectric.buildActivity(DerivedUnityPlayerActivity.class).setup();
        assertEquals(new JSONArray().put(0).put(OK).toString(), call("global google_pay_setup_finished ").toString());
        assertTrue(Google.isConnectionReady());

        // Debug logging is on only for this one connection attempt, whose end it logs.
        GooglePayHelper.setDebug(true);
        Google.tryConnectService();
        GooglePayHelper.setDebug(false);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("LOG:=:startConnection:=:END")));
    }

    @Test
    public void products() throws Exception {
        String coins = sell(BillingClient.SkuType.INAPP, "coins");
        // Passing true asks for in-app products; the answer maps each product id to its JSON.
        Google.getProductsInfo(true, "[\"coins\"]", 7);
        JSONArray args = call("local 7 ");
        assertEquals(OK, args.getString(1));
        assertEquals(coins, new JSONObject(args.getString(2)).getString("coins"));

        GooglePayHelper.readSkuDetails(false, "coins", 8);   // the cache answers "OK", the store OK's description
        assertEquals(new JSONArray().put(0).put("OK").put(coins).toString(), call("local 8 ").toString());

        // An unknown product still answers code 0 and OK, with a null payload; text that is not a
        // JSON array gives code 6, ERROR and an empty object.
        GooglePayHelper.readSkuDetails(false, "unsold", 9);
        assertEquals(new JSONArray().put(0).put(OK).put(JSONObject.NULL).toString(), call("local 9 ").toString());
        Google.getProductsInfo(true, "not json", 10);
        assertEquals("[6,\"ERROR\",\"{}\"]", call("local 10 ").toString());
    }

    @Test
    public void buy() throws Exception {
        sell(BillingClient.SkuType.INAPP, "gems");
        // Without this call the next purchase ends canceled, as buyFailures shows.
        BillingClient.setNextPurchasePaid(true);
        Google.pay("o1", "gems");
        JSONObject record = paid("o1");
        assertEquals("gems", new JSONObject(record.getString("data")).getString("productId"));
        assertEquals("", record.getString("sign"));
        assertEquals(BillingClient.SkuType.INAPP, record.getString("type"));
        assertFalse(record.getBoolean("isSubscribe"));
        assertEquals("o1", record.getString("orderId"));
        // checkOrderResult gives 0 once for a paid order; asking again gives -1000, so the first
        // read uses the result up.
        assertEquals(0, Google.checkOrderResult("o1"));
        assertEquals(-1000, Google.checkOrderResult("o1"));

        sell(BillingClient.SkuType.SUBS, "vip");
        assertTrue(Google.canSubscribe());
        BillingClient.setNextPurchasePaid(true);
        // Subscriptions report through the same success global, with type SUBS and isSubscribe
        // true.
        Google.subscribe("o2", "vip", "plan");
        record = paid("o2");
        assertEquals(BillingClient.SkuType.SUBS, record.getString("type"));
        assertTrue(record.getBoolean("isSubscribe"));
    }

    @Test
    public void buyFailures() throws Exception {
        sell(BillingClient.SkuType.INAPP, "gems");
        // o3 is still on the purchase screen when o4 starts, so o4 fails at once with
        // PROCESSING_ORDER_FOUND and -100, and o3 is then reported as canceled.
        Google.pay("o3", "gems");
        Google.pay("o4", "gems");
        assertEquals(-100, Google.checkOrderResult("o4"));
        List<JSONArray> failed = calls("global google_pay_billing_failed ");  // plays the purchase screen
        assertTrue(failed.get(0).getString(0).contains("PROCESSING_ORDER_FOUND"));
        assertEquals("o4", failed.get(0).getString(3));
        assertTrue(failed.get(1).getString(0).contains("USER_CANCELED"));
        assertEquals("o3", failed.get(1).getString(3));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, Google.checkOrderResult("o3"));

        // Paying for a product that is not sold gives -102.
        Google.pay("o5", "unsold");
        assertEquals(-102, Google.checkOrderResult("o5"));
    }

    @Test
    public void ownedPurchases() throws Exception {
        sell(BillingClient.SkuType.INAPP, "gems");
        BillingClient.setNextPurchasePaid(true);
        Google.pay("o6", "gems");
        String token = new JSONObject(paid("o6").getString("data")).getString("purchaseToken");
        // Clearing the log makes paid read the inventory's report rather than the purchase's.
        ShadowLog.clear();
        assertTrue(Google.requestInventory());
        assertEquals(token, new JSONObject(paid("o6").getString("data")).getString("purchaseToken"));

        // Consuming by order id succeeds once and returns the token; a second time the order is
        // refused with code 6, and consuming by the token then reports ITEM_NOT_OWNED.
        Google.consumePurchaseByOrderId("o6", 11);
        assertEquals(new JSONArray().put(0).put(OK).put(token).toString(), call("local 11 ").toString());
        Google.consumePurchaseByOrderId("o6", 12);
        assertEquals(new JSONArray().put(6).put("INVALID_STATUS:true").put("").toString(), call("local 12 ").toString());
        GooglePayHelper.consumePurchaseByToken(token, 13);
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, call("local 13 ").getInt(0));

        BillingClient.setNextPurchasePaid(true);
        Google.pay("o7", "gems");
        token = new JSONObject(paid("o7").getString("data")).getString("purchaseToken");
        // Acknowledging by order id and then by token both succeed and return the token, even
        // twice in a row.
        GooglePayHelper.acknowledgePurchaseByOrderId("o7", 14);
        assertEquals(new JSONArray().put(0).put(OK).put(token).toString(), call("local 14 ").toString());
        GooglePayHelper.acknowledgePurchaseByToken(token, 15);
        assertEquals(new JSONArray().put(0).put(OK).put(token).toString(), call("local 15 ").toString());
    }

    @Test
    public void playServicesReviewAndAdvertisingId() throws Exception {
        // Code 0 is Play services' success code.
        assertEquals(0, Google.getGoogleAvailabilityCode(true));
        assertTrue(Google.isShowReviewSupported());
        Google.tryShowReviewWindow(21);
        assertEquals("[true]", call("local 21 ").toString());

        String[] id = new String[1];
        // GetGAID is called on a worker thread, with a bounded wait of 5000 ms; on the main thread
        // it returns an empty string, as the last assertion shows.
        Thread worker = new Thread(() -> id[0] = Google.GetGAID());
        worker.start();
        worker.join(5000);
        assertFalse(id[0].isEmpty());
        assertEquals("", Google.GetGAID());
    }
}
