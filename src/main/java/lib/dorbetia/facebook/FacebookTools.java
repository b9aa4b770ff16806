/*
 * Static helpers around the Facebook SDK: a lazily created shared CallbackManager, a JSON summary
 * of SDK settings, and a setter for the Graph API version.
 */
package lib.dorbetia.facebook;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

import org.brisarex.lib.CommonUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookTools {

    private static CallbackManager callbackManager;

    /**
     * Creates the manager on first call and returns that same instance afterward, so code that
     * registers callbacks and code that forwards activity results share one object.
     */
    public static CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    /**
     * If a put fails, the error goes to the script side and the keys added before it are still
     * returned.
     */
    public static String getFacebookInfo() {
        JSONObject data = new JSONObject();
        try {
            data.put("sdkVersion", FacebookSdk.getSdkVersion());
            data.put("graphVersion", FacebookSdk.getGraphApiVersion());
            data.put("applicationId", FacebookSdk.getApplicationId());
        } catch (JSONException e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
        return data.toString();
    }

    public static void setGraphVersion(String version) {
        FacebookSdk.setGraphApiVersion(version);
    }
}
