/*
 * Wraps the ThinkingData analytics SDK for a script layer. init reads its settings from app
 * meta-data, and config can rebuild the configuration from a JSON string. Every other public
 * method forwards to the SDK instance obtained from the shared tdConfig, so init or config must
 * run first. init also registers app callbacks that widen the third-party sharing flags and turn
 * show-notification events into tracked events. JSON property strings pass through
 * parseJsonObject, which turns "__Date:" string values into Date objects, and most failures are
 * handed to CommonUtils.notifyJavaExceptionToScript instead of being thrown.
 */
package lib.dorbetia.thinking;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.brisarex.lib.CommonUtils;
import org.json.JSONObject;

/**
 * Ta 数据助手
 */
public class ThinkingHelper {
    /**
     * These four keys serve both as meta-data names in init and as JSON field names in config.
     */
    private static String KEY_APP_ID = "THINKING_SDK_APP_ID";
    private static String KEY_SERVER_URL = "THINKING_SDK_SERVER_URL";
    private static String KEY_TIME_ZONE = "THINKING_SDK_TIME_ZONE";
    private static String KEY_DEBUG_MODE = "THINKING_SDK_DEBUG_MODE";

    /**
     * 第三方数据共享标志位
     */
    private static int sThirdPartyFlags = 0;
    /**
     * Shared configuration that every SDK call is built from; init sets it and a later config call
     * replaces it.
     */
    private static TDConfig tdConfig;

    /**
     * SDK初始化
     */
    public static void init() {
        final Application app = CommonUtils.getApp();
        // When a meta-data entry is missing, the app ID, URL and time zone fall back to empty
        // strings and debug mode falls back to false.
        final String appId = CommonUtils.getMetaData(KEY_APP_ID, "");
        final String serverUrl = CommonUtils.getMetaData(KEY_SERVER_URL, "");
        final String timeZone = CommonUtils.getMetaData(KEY_TIME_ZONE, "");
        final boolean debugMode = CommonUtils.getMetaData(KEY_DEBUG_MODE, false);

        //获取单例对象，其中 APP_ID 为项目 APP ID, URL是数据接收的地址
        tdConfig = TDConfig.getInstance(app, appId, serverUrl);

        //设置时区，默认使用设备时区
        if (!TextUtils.isEmpty(timeZone)) {
            // A non-empty ID that Java does not recognize yields GMT from TimeZone.getTimeZone
            // rather than an error.
            tdConfig.setDefaultTimeZone(TimeZone.getTimeZone(timeZone));
        }

        if (debugMode) {
            //开启调试模式
            tdConfig.setMode(TDConfig.ModeEnum.DEBUG);
        }

        //创建事件类型列表
        List<ThinkingAnalyticsSDK.AutoTrackEventType> list = new ArrayList<>();
        // Together these six types turn on automatic tracking of install, start, end, screen view,
        // click and crash events.
        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);
        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);
        list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);

        //初始化并开启自动化采集，采集场景有<br>
        //1。 App 安装<br>
        //2。 App 启动<br>
        //3。 App 关闭<br>
        //4。 App 浏览页面<br>
        //5。 App 页面元素点击<br>
        //6。 App 崩溃<br>
        ThinkingAnalyticsSDK.sharedInstance(tdConfig).enableAutoTrack(list);

        //is called before initialization
        CommonUtils.addLogicAppCallbackOnce("adjust_sdk_pre_init", (CommonUtils.EmptyCallback) () -> {
            // Adjust 共享标志位
            sThirdPartyFlags |= 4;
            // The flag bits accumulate across both pre-init callbacks, so once both have fired the
            // value is 4 | 1 = 5, and each callback resends the combined value.
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).enableThirdPartySharing(sThirdPartyFlags);
        });

        //is called before initialization
        CommonUtils.addLogicAppCallbackOnce("appsflyer_sdk_pre_init", (CommonUtils.EmptyCallback) () -> {
            // AppsFlyer 共享标志位
            sThirdPartyFlags |= 1;
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).enableThirdPartySharing(sThirdPartyFlags);
        });

        CommonUtils.addLogicAppCallback("logic_show_notification", (CommonUtils.P1Callback<HashMap>) map -> {
            try {
                JSONObject jsonObject = new JSONObject();
                // The map arrives as a raw HashMap, and each key is cast to String. A non-String
                // key throws a ClassCastException, which the catch below reports, and no event is
                // tracked.
                for (Object item : map.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    jsonObject.put((String) entry.getKey(), entry.getValue());
                }
                String jsonString = jsonObject.toString();
                // Going through track means string values starting with "__Date:" are also turned
                // into dates before the event is sent.
                ThinkingHelper.track("show_notification", jsonString);
            } catch (Exception e) {
                CommonUtils.notifyJavaExceptionToScript(e);
            }
        });
    }

    public static void config(String param) {
        try {
            Activity context = CommonUtils.activity();
            // A current activity is required as the SDK context. Without one, the exception is
            // reported through the catch and tdConfig keeps its earlier value.
            if (context == null) {
                throw new RuntimeException("invalid context");
            }
            JSONObject json = new JSONObject(param);
            // Missing fields default to empty strings or false, but the has() checks below decide
            // whether they are applied at all.
            final String appId = json.optString(KEY_APP_ID, "");
            final String serverUrl = json.optString(KEY_SERVER_URL, "");
            final String timeZone = json.optString(KEY_TIME_ZONE, "");
            final boolean debugMode = json.optBoolean(KEY_DEBUG_MODE, false);

            //获取单例对象，其中 APP_ID 为项目 APP ID, URL是数据接收的地址
            tdConfig = TDConfig.getInstance(context, appId, serverUrl);

            //如果后台没有 time_zone 并不会改变原有时区设置
            if (json.has(KEY_TIME_ZONE)) {
                if (!TextUtils.isEmpty(timeZone)) {
                    //设置时区，默认使用设备时区
                    tdConfig.setDefaultTimeZone(TimeZone.getTimeZone(timeZone));
                } else {
                    tdConfig.setDefaultTimeZone(TimeZone.getDefault());
                }
            }

            // Debug mode follows the same rule: an absent key keeps the current mode, and an
            // explicit false switches back to NORMAL.
            if (json.has(KEY_DEBUG_MODE)) {
                if (debugMode) {
                    //开启调试模式
                    tdConfig.setMode(TDConfig.ModeEnum.DEBUG);
                } else {
                    tdConfig.setMode(TDConfig.ModeEnum.NORMAL);
                }
            }

            // The return value is discarded; the call only makes sure an SDK instance exists for
            // the new configuration before later calls use it.
            ThinkingAnalyticsSDK.sharedInstance(tdConfig);
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * Get getDeviceId，getDistinctId，getToken
     */
    public static String getInfo() {
        try {
            final ThinkingAnalyticsSDK sdk = ThinkingAnalyticsSDK.sharedInstance(tdConfig);
            JSONObject obj = new JSONObject();
            // The JSON keys are the SDK getter names, so the script side reads fields such as
            // "getDistinctId".
            obj.put("getDeviceId", sdk.getDeviceId());
            obj.put("getDistinctId", sdk.getDistinctId());
            obj.put("getToken", sdk.getToken());
            return obj.toString();
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
            // Returning "{}" on failure keeps the result parseable JSON for the caller.
            return "{}";
        }
    }

    /**
     * 获取访客id
     */
    public static String getId() {
        final String distinctId = ThinkingAnalyticsSDK.sharedInstance(tdConfig).getDistinctId();
        // A null ID is mapped to an empty string. Unlike most methods here, exceptions are not
        // caught and reach the caller.
        return distinctId != null ? distinctId : "";
    }

    /**
     * 设置当前用户的distinctId，用来替换前 SDK 随机生成的临时的 distinctId
     */
    public static void login(String id) {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).login(id);
            // After the ID changes, the accumulated sharing flags are sent again; if no pre-init
            // callback has fired yet, the value sent is 0.
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).enableThirdPartySharing(sThirdPartyFlags);
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 注销当前用户的distinctId，切换为临时的匿名ID
     */
    public static void logout() {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).logout();
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 暂停或打开数据发送功能
     */
    public static void enableTrack(boolean enabled) {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).enableTracking(enabled);
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 立即发送所有缓存在数据库中的事件信息
     */
    public static void flush() {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).flush();
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 跟踪事件
     */
    public static void track(String name, String props) {
        try {
            // new JSONObject cannot parse an array, so "[]", together with null or empty input, is
            // replaced by an empty object instead of causing a parse failure.
            if (TextUtils.isEmpty(props) || "[]".equals(props)) {
                props = "{}";
            }
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).track(name, parseJsonObject(props));
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 设置公共属性
     */
    public static void setSuper(String props) {
        try {
            // This uses the same normalization as track, so an empty or array-shaped input sets no
            // properties instead of reporting an error.
            if (TextUtils.isEmpty(props) || "[]".equals(props)) {
                props = "{}";
            }
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).setSuperProperties(parseJsonObject(props));
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 清空所有已经设置的通用属性
     */
    public static void clearSuper() {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).clearSuperProperties();
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 删除一个已经设置的通用属性
     */
    public static void unsetSuper(String key) {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).unsetSuperProperty(key);
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 获得当前所有的公共属性
     */
    public static String getSuper() {
        try {
            // The current super properties are returned as a JSON string; if reading them fails,
            // the fallback below returns "{}".
            return ThinkingAnalyticsSDK.sharedInstance(tdConfig).getSuperProperties().toString();
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
        return "{}";
    }

    /**
     * 开始统计某个事件时长，其中 name 为事件名称
     */
    public static void timeEvent(String name) {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).timeEvent(name);
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 所有带着特定标识的字符串将会转换成 Date 对象
     * 如果字符串的值为"__Date:now"则转换成当前时间
     *
     * @param jsonData 转换的json
     * @return JSONObject
     */
    private static JSONObject parseJsonObject(final String jsonData) {
        // This helper never throws: a malformed input string is reported and replaced by an empty
        // object.
        try {
            final JSONObject jsonObject = new JSONObject(jsonData);
            Iterator<String> keyIter = jsonObject.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                Object value = jsonObject.get(key);
                // Only top-level string values are checked; nested objects and arrays keep any
                // "__Date:" strings unchanged.
                if (value instanceof String && ((String) value).startsWith("__Date:")) {
                    // Only the exact value "__Date:now" becomes the current time; any other suffix
                    // is parsed as a formatted date.
                    if (value.equals("__Date:now")) {
                        jsonObject.put(key, new Date());
                    } else {
                        // The 7-character "__Date:" prefix is stripped, and the remainder is
                        // parsed with the pattern "yyyy-MM-dd HH:mm:ss" in the default time zone.
                        // A mismatch throws a ParseException, so the whole object falls back to
                        // empty.
                        jsonObject.put(key, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(((String) value).substring(7, ((String) value).length())));
                    }
                }
            }
            return jsonObject;
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }

        // Callers therefore still call the SDK, just with no properties.
        return new JSONObject();
    }

    /**
     * 直接设置用户的属性
     */
    public static void userSet(String props) {
        try {
            // Unlike track, empty or "[]" input is not normalized here; parseJsonObject reports
            // the parse error and passes an empty object on.
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_set(parseJsonObject(props));
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 首次设置用户的属性
     */
    public static void userSetOnce(String props) {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_setOnce(parseJsonObject(props));
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 累加单个计数类型的用户属性
     */
    public static void userAdd(String props) {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_add(parseJsonObject(props));
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 向列表类型的用户属性追加元素
     */
    public static void userAppend(String props) {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_append(parseJsonObject(props));
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 删除用户的一个属性
     */
    public static void userUnset(String props) {
        try {
            // The argument is a property name passed straight to the SDK, not a JSON string, so it
            // skips parseJsonObject.
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_unset(props);
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }

    /**
     * 删除用户
     */
    public static void userDelete() {
        try {
            // Unlike logout, this call takes no arguments and acts on the user the SDK currently
            // identifies.
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_delete();
        } catch (Exception e) {
            CommonUtils.notifyJavaExceptionToScript(e);
        }
    }
}
