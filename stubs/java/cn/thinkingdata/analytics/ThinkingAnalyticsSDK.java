// Replacement for the ThinkingData SDK's ThinkingAnalyticsSDK: builds the event and user records,
// queues them and posts them as a JSON array to the configured server URL.
package cn.thinkingdata.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    public enum AutoTrackEventType {
        APP_INSTALL, APP_START, APP_END, APP_VIEW_SCREEN, APP_CLICK, APP_CRASH
    }

    private static final String TAG = "ThinkingAnalytics";
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final Map<TDConfig, ThinkingAnalyticsSDK> INSTANCES = new HashMap<>();
    /** One background thread for all posts, so records reach the server in order. */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ThinkingAnalytics-flush");
        thread.setDaemon(true);
        return thread;
    });

    private final TDConfig config;
    private final SharedPreferences prefs;
    private final String distinctId;
    private String accountId;
    private JSONObject superProperties = new JSONObject();
    private final Map<String, Long> eventTimers = new HashMap<>();
    private final List<JSONObject> queue = new ArrayList<>();
    private boolean trackingEnabled = true;
    private int thirdPartySharingFlags;

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
        prefs = config.getContext().getSharedPreferences(
                "cn.thinkingdata.analytics." + config.getAppId(), Context.MODE_PRIVATE);
        String id = prefs.getString("distinct_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("distinct_id", id).apply();
        }
        distinctId = id;
    }

    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("TDConfig is null");
        }
        synchronized (INSTANCES) {
            ThinkingAnalyticsSDK sdk = INSTANCES.get(config);
            if (sdk == null) {
                sdk = new ThinkingAnalyticsSDK(config);
                INSTANCES.put(config, sdk);
            }
            return sdk;
        }
    }

    /** Tracks the install record (first run of this app id only) and the start record. */
    public void enableAutoTrack(List<AutoTrackEventType> types) {
        if (types.contains(AutoTrackEventType.APP_INSTALL) && !prefs.getBoolean("installed", false)) {
            prefs.edit().putBoolean("installed", true).apply();
            track("ta_app_install", null);
        }
        if (types.contains(AutoTrackEventType.APP_START)) {
            track("ta_app_start", null);
        }
    }

    public synchronized void enableThirdPartySharing(int flags) {
        thirdPartySharingFlags = flags;
    }

    public synchronized void login(String accountId) {
        this.accountId = accountId;
    }

    public synchronized void logout() {
        accountId = null;
    }

    public synchronized void enableTracking(boolean enabled) {
        trackingEnabled = enabled;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(config.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public String getDistinctId() {
        return distinctId;
    }

    public String getToken() {
        return config.getAppId();
    }

    public synchronized void setSuperProperties(JSONObject properties) {
        try {
            copyInto(properties, superProperties);
        } catch (JSONException e) {
            Log.w(TAG, "setSuperProperties failed", e);
        }
    }

    public synchronized void unsetSuperProperty(String name) {
        superProperties.remove(name);
    }

    public synchronized void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    public synchronized JSONObject getSuperProperties() {
        try {
            return new JSONObject(superProperties.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public synchronized void timeEvent(String eventName) {
        eventTimers.put(eventName, SystemClock.elapsedRealtime());
    }

    /** Super properties first, then the event's own; a timed event gets "#duration" in seconds. */
    public synchronized void track(String eventName, JSONObject properties) {
        if (!trackingEnabled) {
            return;
        }
        try {
            JSONObject merged = new JSONObject();
            copyInto(superProperties, merged);
            copyInto(properties, merged);
            Long start = eventTimers.remove(eventName);
            if (start != null) {
                merged.put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
            }
            JSONObject record = newRecord("track", merged);
            record.put("#event_name", eventName);
            enqueue(record);
        } catch (JSONException e) {
            Log.w(TAG, "track failed", e);
        }
    }

    public void user_set(JSONObject properties) {
        userRecord("user_set", properties);
    }

    public void user_setOnce(JSONObject properties) {
        userRecord("user_setOnce", properties);
    }

    public void user_add(JSONObject properties) {
        userRecord("user_add", properties);
    }

    public void user_append(JSONObject properties) {
        userRecord("user_append", properties);
    }

    public void user_unset(String name) {
        try {
            userRecord("user_unset", new JSONObject().put(name, 0));
        } catch (JSONException e) {
            Log.w(TAG, "user_unset failed", e);
        }
    }

    public void user_delete() {
        userRecord("user_del", null);
    }

    /** Posts the queued records on the background thread; they leave the queue on a 2xx answer. */
    public void flush() {
        SENDER.execute(this::send);
    }

    private synchronized void userRecord(String type, JSONObject properties) {
        if (!trackingEnabled) {
            return;
        }
        try {
            JSONObject copy = new JSONObject();
            copyInto(properties, copy);
            enqueue(newRecord(type, copy));
        } catch (JSONException e) {
            Log.w(TAG, type + " failed", e);
        }
    }

    private JSONObject newRecord(String type, JSONObject properties) throws JSONException {
        JSONObject record = new JSONObject();
        record.put("#type", type);
        record.put("#distinct_id", distinctId);
        if (accountId != null) {
            record.put("#account_id", accountId);
        }
        record.put("#time", formatTime(new Date()));
        record.put("properties", properties);
        return record;
    }

    private void enqueue(JSONObject record) {
        queue.add(record);
        if (config.getMode() == TDConfig.ModeEnum.DEBUG) {
            flush();
        }
    }

    /** Copies the entries of from into to, writing Date values as text in the config's zone. */
    private void copyInto(JSONObject from, JSONObject to) throws JSONException {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = from.get(key);
            to.put(key, value instanceof Date ? formatTime((Date) value) : value);
        }
    }

    private String formatTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.US);
        format.setTimeZone(config.getTimeZone());
        return format.format(date);
    }

    private void send() {
        JSONArray batch = new JSONArray();
        synchronized (this) {
            for (JSONObject record : queue) {
                batch.put(record);
            }
        }
        if (batch.length() == 0) {
            return;
        }
        try {
            int code = post(batch.toString());
            if (code >= 200 && code < 300) {
                synchronized (this) {
                    queue.subList(0, batch.length()).clear();
                }
            } else {
                Log.w(TAG, "flush answered " + code);
            }
        } catch (Exception e) {
            Log.w(TAG, "flush failed: " + e);
        }
    }

    private int post(String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(config.getServerUrl()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    byte[] buffer = new byte[1024];
                    while (in.read(buffer) != -1) {
                        // drain the answer so the connection can be reused
                    }
                }
            }
            return code;
        } finally {
            connection.disconnect();
        }
    }
}
