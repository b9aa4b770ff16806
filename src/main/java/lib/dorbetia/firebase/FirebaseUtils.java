/*
 * Static bridge from a script layer to Firebase Analytics, Messaging and Crashlytics. Analytics
 * calls fetch the current Activity from CommonUtils and report any failure, including a missing
 * Activity, through notifyJavaExceptionToScript instead of throwing. logEvent turns a flat JSON
 * object into a Bundle via processEvent, and crashlyticsSetCustomKeyValues does the same for
 * Crashlytics custom keys. FCM tokens return asynchronously through a script callback id. Script
 * errors are recorded in Crashlytics as ScriptsException, whose stack trace is rebuilt from plain
 * text.
 */
package lib.dorbetia.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.brisarex.lib.CommonUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseUtils {
    /**
     * Returns "{}" whenever anything fails, including when there is no current Activity, after
     * reporting the exception; versionCode is a fixed string, not read from the SDK.
     */
    public static String getInfo() {
        try {
            Activity activity = CommonUtils.activity();
            if(activity == null)
                throw new RuntimeException();

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

            JSONObject data = new JSONObject();
            data.put("instanceId", firebaseAnalytics.getFirebaseInstanceId());
            data.put("versionCode", "21.0.0");
            return data.toString();
        } catch (Exception ex) {
            CommonUtils.notifyJavaExceptionToScript(ex);
        }
        return "{}";
    }

    public static void setCollection(boolean enable) {
        try {
            Activity activity = CommonUtils.activity();
            if(activity == null)
                throw new RuntimeException("invalid context");

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            firebaseAnalytics.setAnalyticsCollectionEnabled(enable);
        } catch (Exception ex) {
            CommonUtils.notifyJavaExceptionToScript(ex);
        }
    }

    /**
     * Long.valueOf throws for non-numeric text such as "30s", which the catch reports, leaving the
     * timeout unchanged. setSessionTimeoutDuration takes milliseconds, so "1800000" means 30
     * minutes.
     */
    public static void setTimeout(String timeout) {
        try {
            Activity activity = CommonUtils.activity();
            if(activity == null)
                throw new RuntimeException("invalid context");

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            firebaseAnalytics.setSessionTimeoutDuration(Long.valueOf(timeout));
        } catch (Exception ex) {
            CommonUtils.notifyJavaExceptionToScript(ex);
        }
    }

    public static void setUser(String userId) {
        try {
            Activity activity = CommonUtils.activity();
            if(activity == null)
                throw new RuntimeException("invalid context");

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            firebaseAnalytics.setUserId(userId);
        } catch (Exception ex) {
            CommonUtils.notifyJavaExceptionToScript(ex);
        }
    }

    public static void setProperty(String key, String val) {
        try {
            Activity activity = CommonUtils.activity();
            if(activity == null)
                throw new RuntimeException("invalid context");

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            firebaseAnalytics.setUserProperty(key, val);
        } catch (Exception ex) {
            CommonUtils.notifyJavaExceptionToScript(ex);
        }
    }

    public static void logEvent(String name, String jsonStr) {
        try {
            Activity activity = CommonUtils.activity();
            if(activity == null)
                throw new RuntimeException("invalid activity context");

            processEvent(activity, name, jsonStr);
        } catch (Exception ex) {
            CommonUtils.notifyJavaExceptionToScript(ex);
        }
    }

    /**
     * Null input, empty text or "[]" is treated as an event with no parameters. Each top-level
     * value becomes one Bundle entry by its parsed type; for example
     * {"level":3,"big":5000000000,"ratio":0.5,"name":"a"} gives putInt, putLong, putDouble and
     * putString. A nested object, array or JSON null reaches the final else and fails the whole
     * event before anything is logged.
     */
    private static void processEvent(Context context, String name, String jsonStr) throws Exception {
        if(jsonStr == null || "".equals(jsonStr) || "[]".equals(jsonStr))
            jsonStr = "{}";

        JSONObject obj = null;
        try {
            obj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A parse failure leaves obj null, and this turns it into an exception that logEvent
        // reports to the script side.
        if(obj == null)
            throw new RuntimeException("invalid json string");

        Iterator<String> iter = obj.keys();
        Bundle params = new Bundle();
        while(iter.hasNext()) {
            String key = iter.next();
            Object val = null;
            try {
                val = obj.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(val == null) {
                throw new RuntimeException("invalid key:"+key);
            }
            if(val instanceof Boolean) {
                params.putBoolean(key, (Boolean)val);
            } else if(val instanceof Integer) {
                params.putInt(key, (Integer)val);
            } else if(val instanceof Long) {
                params.putLong(key, (Long)val);
            } else if(val instanceof Float) {
                params.putFloat(key, (Float)val);
            } else if(val instanceof Double) {
                params.putDouble(key, (Double)val);
            } else if(val instanceof String) {
                params.putString(key, (String)val);
            } else if(val instanceof Character) {
                params.putChar(key, (Character)val);
            } else {
                throw new RuntimeException("invalid value:"+key);
            }
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(name, params);
    }

    /**
     * callback identifies a script function. When the task completes, it is called with true and
     * the token, or with false and the error text when getResult throws because the task failed.
     * The outer catch covers only registering the listener, not the later callback.
     */
    public static void reqFcmToken(int callback) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task == null) {
                    return;
                }
                try {
                    CommonUtils.callLocalScriptFunction(callback, true, task.getResult());
                } catch (Throwable e) {
                    CommonUtils.callLocalScriptFunction(callback, false, CommonUtils.getMessageFromThrowable(e));
                }
            });
        } catch (Exception ex) {
            CommonUtils.notifyJavaExceptionToScript(ex);
        }
    }

    /**
     * Each top-level value is stored by its parsed type; anything not a String, Boolean, Integer
     * or Long is cast to Double. A nested object, array or JSON null makes that cast throw, and
     * then no keys are set at all, because setCustomKeys runs only after the loop.
     */
    public static void crashlyticsSetCustomKeyValues(String keyValues) {
        CommonUtils.tryLogic(()-> {
            CustomKeysAndValues.Builder builder = new CustomKeysAndValues.Builder();

            JSONObject data = new JSONObject(keyValues);
            Iterator<String> i = data.keys();
            while (i.hasNext()) {
                String key = i.next();
                Object value = data.get(key);
                if (value instanceof String) {
                    builder.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    builder.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    builder.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    builder.putLong(key, (Long) value);
                } else {
                    builder.putDouble(key, (Double) value);
                }
            }
            FirebaseCrashlytics.getInstance().setCustomKeys(builder.build());
        });
    }

    public static void crashlyticsSetCustomKeyValue(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void crashlyticsSetCustomKeyValue(String key, long value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void crashlyticsSetCustomKeyValue(String key, float value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void crashlyticsSetCustomKeyValue(String key, boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void crashlyticsLog(String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }

    public static void crashlyticsSetUserID(String userID) {
        FirebaseCrashlytics.getInstance().setUserId(userID);
    }

    /**
     * The Exception is created here, so the recorded stack trace is this method's own call stack,
     * not the script's.
     */
    public static void crashlyticsRecordException(String msg) {
        Exception e = new Exception(msg);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Records a script error as a non-fatal that carries the script's own message and trace text.
     */
    public static void crashlyticsRecordScriptsException(String msg, String stacktrace) {
        FirebaseCrashlytics.getInstance().recordException(new ScriptsException(msg, stacktrace));

    }

    public static void setCrashlyticsCollectionEnabled(boolean enable) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enable);
    }

    /**
     * Throwable that carries a script message and a newline-separated trace text. getStackTrace
     * turns each line into one frame with empty class and method names, the line text as file name
     * and line number 0, so "at a\nat b" becomes two frames. getCause returns null.
     */
    static class ScriptsException extends Throwable {
        String _msg;
        String _stacktrace;

        public ScriptsException(String msg, String stacktrace) {
            _msg = msg;
            _stacktrace = stacktrace;
        }

        @Override
        public String getMessage() {
            return _msg;
        }

        @Override
        public String getLocalizedMessage() {
            return _msg;
        }

        @Override
        public StackTraceElement[] getStackTrace() {
            String[] cols = _stacktrace.split("\n");
            StackTraceElement[] result = new StackTraceElement[cols.length];

            for(int i = 0; i < cols.length; i++) {
                result[i] = new StackTraceElement("", "", cols[i], 0);
            }

            return result;
        }

        @Override
        public synchronized Throwable getCause() {
            return null;
        }
    }
}
