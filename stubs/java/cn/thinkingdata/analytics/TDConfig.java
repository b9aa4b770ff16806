// Replacement for the ThinkingData SDK's TDConfig: one configuration (app id, server URL, time
// zone, mode) per app id and server URL.
package cn.thinkingdata.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TDConfig {
    public enum ModeEnum {
        /** Records are queued and posted by flush(). */
        NORMAL,
        /** Each record is posted as soon as it is made. */
        DEBUG
    }

    private static final Map<String, TDConfig> INSTANCES = new HashMap<>();

    private final Context context;
    private final String appId;
    private final String serverUrl;
    private volatile TimeZone timeZone = TimeZone.getDefault();
    private volatile ModeEnum mode = ModeEnum.NORMAL;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context;
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        String key = appId + "\n" + serverUrl;
        synchronized (INSTANCES) {
            TDConfig config = INSTANCES.get(key);
            if (config == null) {
                Context app = context.getApplicationContext();
                config = new TDConfig(app != null ? app : context, appId, serverUrl);
                INSTANCES.put(key, config);
            }
            return config;
        }
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }

    Context getContext() {
        return context;
    }

    String getAppId() {
        return appId;
    }

    String getServerUrl() {
        return serverUrl;
    }

    TimeZone getTimeZone() {
        return timeZone;
    }

    ModeEnum getMode() {
        return mode;
    }
}
