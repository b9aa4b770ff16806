/*
 * Connects an Android activity to a script runtime reached through native methods of the xlua
 * library, and bundles device helpers that report back to scripts. Script functions are called
 * either by global name or by a numeric id, with all arguments packed into one JSON array string.
 * init must run first: it hands the activity and its assets to native code and stores the activity
 * in a static field that the helpers dereference. It then clears the event registry and registers
 * listeners for activity results and permission results. Image picking, camera capture, cropping
 * and permission requests store a pending callback id in a static field and start a system
 * activity. They answer that id once the host activity forwards its result event through
 * triggerLogicAppCallbacks.
 */
package org.brisarex.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
	/**
	 * Log tag used by Test and notifyJavaExceptionToScript.
	 */
	public static final String TAG = "CommonUtils";

	static {
		// Loaded in the static initializer so the native methods below are bound before any of
		// them is first called.
		System.loadLibrary("xlua");
	}

	/**
	 * 调用全局调用函数
	 * @param functionName 函数名称
	 * @param args 函数参数
	 */
	public static boolean callScriptFunction(String functionName, Object... args) {
		// Each argument becomes one element of a JSON array, and the native side receives the
		// serialized text; for example 3 and "a" arrive as [3,"a"]. The return value is whatever
		// the native call reports.
		JSONArray params = new JSONArray();
		for (Object arg : args) {
			params.put(arg);
		}
		return callGlobalFunction(functionName, params.toString());
	}

	/**
	 * 调用本地调用函数
	 * @param functionId 函数id
	 * @param args 函数参数
	 */
	public static void callLocalScriptFunctionNotRelease(int functionId, Object... args) {
		// Packs arguments the same way as callScriptFunction but targets a function id and leaves
		// that id registered, so it can be called again; the native boolean result is dropped.
		JSONArray params = new JSONArray();
		for (Object arg : args) {
			params.put(arg);
		}
		callLocalFunction(functionId, params.toString());
	}

	/**
	 * 调用本地调用函数
	 * 调用以后，会调用removeLocalFunction，释放function引用
	 * @param functionId 函数id
	 * @param args 函数参数
	 */
	public static void callLocalScriptFunction(int functionId, Object... args) {
		// Calls first and releases afterwards, so the id must not be used again once this returns;
		// the image, camera, crop, permission and clipboard replies below all go through here.
		callLocalScriptFunctionNotRelease(functionId, args);
		removeLocalFunction(functionId);
	}

	public static void Test(String msg) throws Exception
	{
		// Logs the message and then throws on every call.
		Log.d(TAG, msg);
		throw new Exception("test Exception");
	}

	/**
	 * Receives the activity and its asset manager; init calls this before storing the activity or
	 * registering listeners.
	 */
	static native void nativeSetContext(Context context, AssetManager assetManager);

	/**
	 * Null until init runs; helpers that dereference it throw NullPointerException if called
	 * earlier.
	 */
	static Activity _appActivity = null;

	/**
	 * 初始化context
	 */
	public static void init(Activity activity) {
		nativeSetContext(activity, activity.getAssets());
		_appActivity = activity;

		// Clearing first means a repeated init does not leave the two listeners below registered
		// twice.
		clearAllAppCallbacks();
		_initSelectImageLogic();
		_initPermissionLogic();
	}

	public static Activity activity() {
		return _appActivity;
	}

	public static Application getApp() {
		return _appActivity.getApplication();
	}

	/***
	 * 释放call函数的引用
	 * @param functionId 函数的引用
	 */
	public static native void removeLocalFunction(int functionId);

	static native boolean callGlobalFunction(String functionName, String json);
	static native boolean callLocalFunction(int functionId, String json);

	/**
	 * 返回throwable的堆栈信息
	 */
	public static String getMessageFromThrowable(Throwable e) {
		// A null throwable yields the literal text "null" instead of throwing.
		if (e == null) return "null";
		StringWriter w = new StringWriter();
		PrintWriter pw = new PrintWriter(w);
		// Printing into a StringWriter captures the full stack trace, causes included, as one
		// string.
		e.printStackTrace(pw);
		return w.toString();
	}

	/**
	 * 记录java异常日志
	 */
	public static void notifyJavaExceptionToScript(Throwable e) {
		// Only writes the throwable and its stack trace to the error log; null is ignored.
		if (e == null) return ;
		Log.e(TAG, "java exception", e);
	}

	/**
	 * Marker type that lets one registry hold callbacks of any arity; the trigger overload that
	 * runs decides which subinterface each entry is cast to.
	 */
	public interface LogicAppCallback  {}
	public interface EmptyCallback extends LogicAppCallback {
		void AppCallback();
	}
	public interface P1Callback<T1> extends LogicAppCallback {
		void AppCallback(T1 p1);
	}
	public interface P2Callback<T1, T2> extends LogicAppCallback {
		void AppCallback(T1 p1, T2 p2);
	}
	public interface P3Callback<T1, T2, T3> extends LogicAppCallback {
		void AppCallback(T1 p1, T2 p2, T3 p3);
	}

	/**
	 * Maps an event name to its listeners in registration order; an event's entry is removed once
	 * a trigger leaves its list empty.
	 */
	static HashMap<String, ArrayList<LogicAppCallback>> _callbacks = new HashMap<>();
	/**
	 * Listeners to drop after their next invocation, matched by equals, which for lambdas means
	 * the same object.
	 */
	static HashSet<LogicAppCallback> _callbackOnce = new HashSet<>();

	public static void addLogicAppCallback(String eventName, LogicAppCallback callback) {
		// Duplicates are allowed: adding the same listener twice makes it run twice per trigger.
		ArrayList<LogicAppCallback> set = _callbacks.get(eventName);
		if (set == null) {
			set = new ArrayList<>();
			_callbacks.put(eventName, set);
		}
		set.add(callback);
	}
	public static void addLogicAppCallbackOnce(String eventName, LogicAppCallback callback) {
		ArrayList<LogicAppCallback> set = _callbacks.get(eventName);
		if (set == null) {
			set = new ArrayList<>();
			_callbacks.put(eventName, set);
		}
		// The once-set is keyed by listener alone, not by event, so a listener added once under
		// two names is removed only from the list that fires first and stays in the other list
		// permanently.
		_callbackOnce.add(callback);
		set.add(callback);
	}
	public static void triggerLogicAppCallbacks(String eventName) {
		ArrayList<LogicAppCallback> set = _callbacks.get(eventName);
		if (set != null) {
			// The index advances only when the listener stays, because removing at i shifts the
			// next listener into slot i. Example: [a(once), b] runs a and removes it, then runs b
			// at index 0 and moves to 1. Size is re-read each pass, so a listener appended during
			// a callback also runs in this trigger.
			for (int i = 0; i < set.size(); ) {
				// Every listener under this event is cast to EmptyCallback; one of another arity
				// throws ClassCastException, which propagates and stops the remaining listeners.
				LogicAppCallback cb = set.get(i);
				((EmptyCallback)cb).AppCallback();
				if (_callbackOnce.contains(cb)) {
					_callbackOnce.remove(cb);
					set.remove(i);
				}
				else {
					++i;
				}
			}
			// Removing the empty list keeps fired-out event names from lingering in the map.
			if (set.isEmpty()) {
				_callbacks.remove(eventName);
			}
		}
	}
	/**
	 * Same walk as the no-argument form, with each listener cast to P1Callback. The cast is
	 * unchecked, so a mismatched parameter type surfaces only when the listener uses the value as
	 * its declared type.
	 */
	public static<T1> void triggerLogicAppCallbacks(String eventName, T1 p1) {
		ArrayList<LogicAppCallback> set = _callbacks.get(eventName);
		if (set != null) {
			for (int i = 0; i < set.size(); ) {
				LogicAppCallback cb = set.get(i);
				((P1Callback<T1>)cb).AppCallback(p1);
				if (_callbackOnce.contains(cb)) {
					_callbackOnce.remove(cb);
					set.remove(i);
				}
				else {
					++i;
				}
			}
			if (set.isEmpty()) {
				_callbacks.remove(eventName);
			}
		}
	}
	/**
	 * Same walk, with each listener cast to P2Callback.
	 */
	public static<T1, T2> void triggerLogicAppCallbacks(String eventName, T1 p1, T2 p2) {
		ArrayList<LogicAppCallback> set = _callbacks.get(eventName);
		if (set != null) {
			for (int i = 0; i < set.size(); ) {
				LogicAppCallback cb = set.get(i);
				((P2Callback<T1, T2>)cb).AppCallback(p1, p2);
				if (_callbackOnce.contains(cb)) {
					_callbackOnce.remove(cb);
					set.remove(i);
				}
				else {
					++i;
				}
			}
			if (set.isEmpty()) {
				_callbacks.remove(eventName);
			}
		}
	}
	/**
	 * The activity-result and permission-result listeners registered by init are invoked through
	 * this three-argument form.
	 */
	public static<T1, T2, T3> void triggerLogicAppCallbacks(String eventName, T1 p1, T2 p2, T3 p3) {
		ArrayList<LogicAppCallback> set = _callbacks.get(eventName);
		if (set != null) {
			for (int i = 0; i < set.size(); ) {
				LogicAppCallback cb = set.get(i);
				((P3Callback<T1, T2, T3>)cb).AppCallback(p1, p2, p3);
				if (_callbackOnce.contains(cb)) {
					_callbackOnce.remove(cb);
					set.remove(i);
				}
				else {
					++i;
				}
			}
			if (set.isEmpty()) {
				_callbacks.remove(eventName);
			}
		}
	}

	/**
	 * Only the per-event lists are cleared; entries in the once-set remain.
	 */
	public static void clearAllAppCallbacks() {
		_callbacks.clear();
	}

	public interface TryCallback {
		void run() throws Throwable;
	}
	/**
	 * Catches every Throwable, errors included, and only logs it, so the caller carries on as if
	 * the block had finished.
	 */
	public static void tryLogic(TryCallback func) {
		try {
			func.run();
		} catch (Throwable e) {
			notifyJavaExceptionToScript(e);
		}
	}
	/**
	 * final_ runs whether or not func threw; a failure inside final_ is printed to standard error
	 * and never reaches the caller.
	 */
	public static void tryLogic(TryCallback func, TryCallback final_) {
		try {
			func.run();
		} catch (Throwable e) {
			notifyJavaExceptionToScript(e);
		} finally {
			if (final_ != null) {
				try {
					final_.run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Logs first, then hands the same throwable to except, which runs only on failure.
	 */
	public static void tryLogicExcept(TryCallback func, P1Callback<Throwable> except) {
		try {
			func.run();
		} catch (Throwable e) {
			notifyJavaExceptionToScript(e);
			except.AppCallback(e);
		}
	}

	/**
	 * Reads the application-level meta-data bundle from the manifest. Returns null when the
	 * package can't be resolved, and the bundle itself may be null when no meta-data is declared.
	 */
	static Bundle _getMetaData(Context context) {
		String packageName = context.getPackageName();
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return appInfo.metaData;
	}

	/**
	 * 获取xml中key对应的字符串元数据
	 */
	public static String getMetaData(String name, String default_) {
		// Uses the stored activity as the context, so init must have run.
		Bundle data = _getMetaData(_appActivity);
		if (data != null) return data.getString(name, default_);
		return default_;
	}

	/**
	 * 获取xml中key对应的整数元数据
	 */
	public static int getMetaData(String name, int default_) {
		Bundle data = _getMetaData(_appActivity);
		// Bundle.getInt returns default_ both when the key is absent and when it holds a value of
		// another type.
		if (data != null) return data.getInt(name, default_);
		return default_;
	}

	/**
	 * 获取xml中key对应的布尔元数据
	 */
	public static boolean getMetaData(String name, boolean default_) {
		Bundle data = _getMetaData(_appActivity);
		if (data != null) return data.getBoolean(name, default_);
		return default_;
	}

	/**
	 * Same lookups for callers that have their own context and may run before init.
	 */
	public static String getMetaData(Context context, String name, String default_) {
		Bundle data = _getMetaData(context);
		if (data != null) return data.getString(name, default_);
		return default_;
	}

	/**
	 * 获取xml中key对应的整数元数据
	 */
	public static int getMetaData(Context context, String name, int default_) {
		Bundle data = _getMetaData(context);
		if (data != null) return data.getInt(name, default_);
		return default_;
	}

	/**
	 * 获取xml中key对应的布尔元数据
	 */
	public static boolean getMetaData(Context context, String name, boolean default_) {
		Bundle data = _getMetaData(context);
		if (data != null) return data.getBoolean(name, default_);
		return default_;
	}

	public static int getResID(String resName, String type) {
		// Resolves a resource by name and type, for example "app_name" and "string", within this
		// app's package; returns 0 when no such resource exists.
		return _appActivity.getResources().getIdentifier(resName,
				type, _appActivity.getPackageName());
	}
	public static int getResID(String resName, String type, Context context) {
		return context.getResources().getIdentifier(resName,
				type, context.getPackageName());
	}

	/**
	 * 获取字符串资源
	 */
	public static String getStringData(String key) {
		// An unknown key resolves to id 0, for which getString throws Resources.NotFoundException.
		return _appActivity.getString(getResID(key, "string"));
	}

	public static boolean isMethodStaticAndPublic(String classPath, String methodName) {
		try {
			// Examines only methods declared directly on the class, so inherited ones are not
			// found. Any overload with a matching name and both modifiers counts, and any failure
			// while loading the class yields false.
			Class<?> clazz = Class.forName(classPath);
			Method[] methods = clazz.getDeclaredMethods();
			for (Method method : methods) {
				if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers())) {
					if (method.getName().equals(methodName)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// Handle exceptions like ClassNotFoundException, SecurityException, etc.
			return false;
		}

		return false;
	}

	public static<T> JSONArray jsonArray(List<T> list) {
		// Keeps list order; each element is put as it is.
		JSONArray jsa = new JSONArray();
		for (T t :list) {
			jsa.put(t);
		}
		return jsa;
	}

	public static String base64(byte[] bytes) {
		// Base64.DEFAULT breaks long output into lines, and decoding with the same flag accepts
		// them.
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
	public static byte[] base64(String code) {
		return Base64.decode(code, Base64.DEFAULT);
	}
	public interface RunnableThrowable {
		void run() throws Throwable;
	}
	/**
	 * Starts a new thread on every call. Failures from func reach except on that new thread, not
	 * the caller's, and a null except would throw there.
	 */
	public static void executeInAnotherThread(RunnableThrowable func, P1Callback<Throwable> except) {
		new Thread(() -> {
			try {
				func.run();
			} catch (Throwable e) {
				except.AppCallback(e);
			}
		}).start();
	}

	/**
	 * Same as above, but failures are only logged.
	 */
	public static void executeInAnotherThread(RunnableThrowable func) {
		new Thread(() -> {
			try {
				func.run();
			} catch (Throwable e) {
				notifyJavaExceptionToScript(e);
			}
		}).start();
	}

	public static void resizeAndSaveImage(String inputPath, int sizeW, int sizeH, String outputPath, boolean isContain) {
		// Decodes the whole input at full size into memory before any scaling.
		Bitmap bitmap = BitmapFactory.decodeFile(inputPath);
		// A missing or undecodable input writes nothing, as a target that is not smaller does.
		if (bitmap == null) {
			return;
		}

		// With isContain, the target box is shrunk to the source's aspect ratio so the image fits
		// inside it. Example: box 200x100 (ratio 2.0) with a 400x400 source (ratio 1.0): 2.0 >
		// 1.0, so width becomes 100*1.0 = 100, giving 100x100. With an 800x200 source (ratio 4.0),
		// height becomes 200/4.0 = 50, giving 200x50.
		if (isContain == true) {
			float scaleHeight = (float) sizeW / (float) sizeH;
			float bitSize = (float) bitmap.getWidth() / (float) bitmap.getHeight();
			if (scaleHeight > bitSize) {
				sizeW = (int) (sizeH * bitSize);
			}
			else {
				sizeH = (int) (sizeW / bitSize);
			}
		}

		// Only downscaling happens: if neither side shrinks, no output is written. Without
		// isContain the image is stretched to exactly sizeW by sizeH.
		if (sizeW < bitmap.getWidth() || sizeH < bitmap.getHeight()) {
			Bitmap resized = Bitmap.createScaledBitmap(bitmap, sizeW, sizeH, true);
			File outputFile = new File(outputPath);
			// Write failures are caught and logged by tryLogic, so the caller is not told whether
			// the file was written.
			tryLogic(() -> {
				final FileOutputStream fos = new FileOutputStream(outputFile);
				// The format follows the input path's extension, matched case-sensitively: .png as
				// PNG, .jpg or .jpeg as JPEG, both at quality 100.
				if (inputPath.endsWith(".png")) {
					resized.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}
				else if (inputPath.endsWith(".jpg") || inputPath.endsWith(".jpeg")) {
					resized.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
				fos.flush();
				fos.close();
			});
		}
	}
	public static void resizeAndSaveImageAsync(String inputPath, int sizeW, int sizeH, String outputPath, boolean isContain, int callbackId) {
		// The callback id gets no arguments and is released after resizing returns, whether or not
		// a file was written. If resizing throws, the error is logged and the callback never
		// fires.
		executeInAnotherThread(() -> {
			resizeAndSaveImage(inputPath, sizeW, sizeH, outputPath, isContain);
			callLocalScriptFunction(callbackId);
		});
	}

	/**
	 * Request codes that let the activity-result listener tell gallery results from camera
	 * results.
	 */
	public final static int REQUEST_CODE_SELECT_IMAGES = 8455;
	public final static int REQUEST_CODE_SELECT_CAMERA_IMAGES = 8456; // 拍照

	@SuppressLint("Recycle")
	private static void saveImageToFile(Uri sourceUri, String destPath) {
		// Copies the content behind the URI byte for byte in 4096-byte chunks, so the file keeps
		// the source's format whatever destPath's extension says. A failure is logged and may
		// leave a partial file.
		InputStream in = null;
		OutputStream out = null;
		try {
			in = _appActivity.getContentResolver().openInputStream(sourceUri);
			File outFile = new File(destPath);
			out = new FileOutputStream(outFile);

			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
		} catch (Throwable e) {
			notifyJavaExceptionToScript(e);
		} finally {
			// Close resources
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				notifyJavaExceptionToScript(e);
			}
		}
	}

	/**
	 * Pending script callback ids, one per kind of request, each set when its system activity
	 * starts and reset after the result. A second request of the same kind before the result
	 * arrives overwrites the first id.
	 */
	static int _selectImageCallback = 0;
	/**
	 * Remembers where the camera was told to write, so the result listener can correct that file's
	 * orientation.
	 */
	static String _selectImagePath = "";
	static int _selectCameraCallback = 0;
	static int _cropImageCallback = 0;


	public static void tryCropImage(String sourcePath, String destPath, String jsonString, int callback) {
		try {
			// Both paths are wrapped as file URIs for the crop activity. If the options string is
			// not valid JSON, the callback is answered at once with false and the error text.
			Uri sourceUri = Uri.fromFile(new File(sourcePath));
			Uri destUri = Uri.fromFile(new File(destPath));
			JSONObject jsonObject = new JSONObject(jsonString);
			_cropImageCallback = callback;
			// 裁剪比例，默认1:1
			UCrop ucrop = UCrop.of(sourceUri, destUri);
			// Defaults are a 1:1 aspect ratio and a 240x240 result size; the size is a cap on the
			// result, not a forced size.
			int aspectX = jsonObject.optInt("aspectX", 1);
			int aspectY = jsonObject.optInt("aspectY", 1);
			ucrop.withAspectRatio(aspectX, aspectY);

			int sizeW = jsonObject.optInt("sizeW", 240);
			int sizeH = jsonObject.optInt("sizeH", 240);
			ucrop.withMaxResultSize(sizeW, sizeH);

			UCrop.Options options = new UCrop.Options();
			// Output is JPEG whatever destPath's extension is. compressQuality, hideButtons and
			// maxBitmap default to 85, false and 640.
			options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
			options.setCompressionQuality(jsonObject.optInt("compressQuality", 85)); // 压缩质量，默认85
			options.setHideBottomControls(jsonObject.optBoolean("hideButtons", false)); // 是否按钮（旋转和转换）
			options.setMaxBitmapSize(jsonObject.optInt("maxBitmap", 640));//最大位图大小

			
			String titleText = jsonObject.optString("titleText", "");
			if (!TextUtils.isEmpty(titleText)) {
				options.setToolbarTitle(titleText);//标题
			}
			// onlyScale restricts each of the three gesture tabs to scaling, so rotation is not
			// offered.
			if (jsonObject.optBoolean("onlyScale", false)) {
				options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.SCALE, UCropActivity.SCALE);// 仅仅允许缩放图片
			}
			ucrop.withOptions(options);

			// Returns immediately; the outcome arrives later as a UCrop.REQUEST_CROP result
			// handled in _initSelectImageLogic.
			ucrop.start(_appActivity);
		} catch (Exception e) {
			callLocalScriptFunction(callback, false, getMessageFromThrowable(e));
			_cropImageCallback = 0;
		}
	}


	static void _initSelectImageLogic() {
		// Fires when the host activity triggers this event with request code, result code and
		// intent. Each branch answers the pending callback for its request and clears that id;
		// results with other request codes are ignored.
		addLogicAppCallback("AppActivity-onActivityResult", (P3Callback<Integer, Integer, Intent>) (requestCode, resultCode, data) -> {
			if (requestCode == REQUEST_CODE_SELECT_IMAGES) {
				if (resultCode == Activity.RESULT_OK && data != null) {
					// %d is replaced by the item index, so picks are stored as
					// capture_image_0.jpg, capture_image_1.jpg and so on in app storage,
					// overwriting files from earlier picks.
					final String fileName = _appActivity.getFilesDir().getPath() + "/capture_image_%d.jpg";
					// Multi-select results arrive as ClipData; a single pick comes as the intent's
					// data URI.
					if (data.getClipData() != null) {
						tryLogic(() -> {
							JSONArray paths = new JSONArray();
							ClipData mClipData = data.getClipData();
							int cnt = mClipData.getItemCount();
							for(int i = 0; i < cnt; i++)
							{
								final String destPath = String.format(fileName, i);
								Uri uri = mClipData.getItemAt(i).getUri();
								saveImageToFile(uri, destPath);
								paths.put(destPath);
							}
							// The success reply carries the array of saved paths. If anything in
							// this block throws, the error is logged and no reply is sent for this
							// pick.
							callLocalScriptFunction(_selectImageCallback, true, paths);
						});
					}
					else if (data.getData() != null) {
						final String destPath = String.format(fileName, 0);
						saveImageToFile(data.getData(), destPath);
						// A single pick replies with the path as a plain string, not an array.
						callLocalScriptFunction(_selectImageCallback, true, destPath);
					}
					else {
						callLocalScriptFunction(_selectImageCallback, false);
					}
				}
				else {
					callLocalScriptFunction(_selectImageCallback, false);
				}
				_selectImageCallback = 0;
			}
			else if (requestCode == REQUEST_CODE_SELECT_CAMERA_IMAGES) { // 拍照返回

				// The file is rewritten before the result code is checked. A cancelled capture
				// with no file gives a null bitmap, so nothing is saved.
				File file = new File(_selectImagePath);
				// 部分机型拍照保存的图片和预览界面方向不一致，这里校正保存的图片
				Bitmap correctedBitmap = correctImageOrientation(file);
				saveCorrectedImage(correctedBitmap, file);

				// The reply carries only the success flag; the image is at the path given to
				// getImageByCamera.
				boolean resultOk = resultCode == Activity.RESULT_OK;
				callLocalScriptFunction(_selectCameraCallback, resultOk);
				_selectCameraCallback = 0;
			}
			else if (requestCode == UCrop.REQUEST_CROP && resultCode != UCrop.RESULT_ERROR) { // 图片裁剪完成
				boolean resultOk= resultCode == Activity.RESULT_OK;
				callLocalScriptFunction(_cropImageCallback, resultOk);
				_cropImageCallback = 0;
			}
			else if (requestCode == UCrop.REQUEST_CROP) { // 剪切错误
				// UCrop reads the error from the result intent; the reply is false plus its stack
				// trace text, or "null" if no error is found.
				Throwable error = UCrop.getError(data);
				callLocalScriptFunction(_cropImageCallback, false, getMessageFromThrowable(error));
				_cropImageCallback = 0;
			}
		});
	}

	static void saveCorrectedImage(Bitmap bitmap, File file) {
		// Rewrites the file in place at quality 100, choosing the format from the lowercased
		// extension. .png is written as PNG; .webp is lossless WebP from API 30 and the older WEBP
		// format before that; anything else is JPEG. The re-encoded file has no EXIF orientation
		// tag, so viewers do not rotate it a second time. The bitmap is recycled afterwards and
		// must not be reused.
		if (bitmap != null) {
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
				String fileName = file.getName().toLowerCase();
				if (fileName.endsWith(".png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				} else if (fileName.endsWith(".webp")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, fOut);
					} else {
						bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fOut);
					}
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				}
				fOut.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fOut != null) {
						fOut.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
	}

	static Bitmap correctImageOrientation(File file) {
		try {
			// Orientation defaults to normal when the tag is absent. If reading fails, the
			// unrotated decode is returned, which is null when the file can't be decoded.
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			return rotateBitmap(bitmap, orientation);
		} catch (Exception exception) {
			exception.printStackTrace();
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		}
	}

	static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		// Only the three pure rotations are applied; mirrored and transposed orientations return
		// the bitmap unchanged. Example: ORIENTATION_ROTATE_90 on a 4000x3000 bitmap yields a
		// 3000x4000 one. The source bitmap is not recycled here.
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			default:
				return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static void getImageFromStorage(boolean canMutipilePick, int callbackId) {
		try {
			// The id is stored before launching so the result listener can answer it when the
			// REQUEST_CODE_SELECT_IMAGES result arrives.
			_selectImageCallback = callbackId;
			Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
			// 设置数据和类型
			galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			// With multiple selection the picker may return ClipData, which the result listener
			// answers with a path array.
			if (canMutipilePick) {
				galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //多选
			}
			_appActivity.startActivityForResult(galleryIntent, REQUEST_CODE_SELECT_IMAGES);
		} catch (Exception e) {
			callLocalScriptFunction(callbackId, false, getMessageFromThrowable(e));
			_selectImageCallback = -1;
		}
	}

	public static Uri getFileUri(Context context, File file) {
		// A null context falls back to the stored activity. The authority is the package name plus
		// ".provider" and must match a FileProvider in the manifest whose paths cover the file;
		// otherwise the exception is logged and null is returned.
		if (context == null) context = _appActivity;
		if (context == null || file == null) return null;
		try {
			// 对于高版本需要使用FileProvider获取Uri
			return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
		} catch (Exception e) {
			notifyJavaExceptionToScript(e);
			return null;
		}
	}


	public static void grantUriPermission(Uri uri, Intent intent, int mode) {
		// Grants the mode on uri to each package whose activity resolves the intent with
		// MATCH_DEFAULT_ONLY, so whichever one handles it can use the URI.
		List<ResolveInfo> resInfoList = _appActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			_appActivity.grantUriPermission(packageName, uri, mode);
		}
	}


	// 拍照功能，需要在AppActivity的onPermission和onActivityResult发送相应的事件
	public static void getImageByCamera(String savePath, int callbackId) {
		// 调用系统相机拍照
		try {
			// Callback and path are stored before launching so the result listener can correct the
			// file and answer.
			_selectCameraCallback = callbackId;
			_selectImagePath = savePath;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(savePath);
			Uri uri = getFileUri(null, file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// Both read and write grants are passed because the camera app writes into a content
			// URI that belongs to this app.
			grantUriPermission(uri, intent, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			_appActivity.startActivityForResult(intent, REQUEST_CODE_SELECT_CAMERA_IMAGES);
		} catch (Exception e) {
			callLocalScriptFunction(callbackId, false, getMessageFromThrowable(e));
			_selectCameraCallback = 0;
		}
	}

	/**
	 * One request code serves all permission requests, so overlapping requests share the single
	 * stored callback id.
	 */
	final static int REQUEST_PERMISSION_CODE = 1000;
	static int _requestPermissionCallback = 0;

	static void _initPermissionLogic() {
		addLogicAppCallback("AppActivity-onRequestPermissionsResult", (P3Callback<Integer, String[], int[]>) (requestCode, permissions, grantResults) -> {
			// Success needs this request code and a non-empty result array with every entry
			// granted. Anything else, including a result for another request code, replies false
			// to the pending id. Example: [GRANTED, DENIED] replies false.
			if (REQUEST_PERMISSION_CODE == requestCode) {
				if (grantResults.length != 0) {
					boolean isOK = true;
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							isOK = false;
							break;
						}
					}
					if (isOK) {
						callLocalScriptFunction(_requestPermissionCallback, true);
						_requestPermissionCallback = 0;
						return;
					}
				}
			}
			callLocalScriptFunction(_requestPermissionCallback, false);
			_requestPermissionCallback = 0;
		});
	}
	public static boolean isPermissionGranted(String permission) {
		try {
			// Errors are logged and reported as not granted.
			return ActivityCompat.checkSelfPermission(_appActivity, permission) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception e) {
			notifyJavaExceptionToScript(e);
		}
		return false;
	}

	public static void requestPermissions(String permissions_, int callbackId) {
		// Permissions arrive as one "&"-joined string, for example
		// "android.permission.CAMERA&android.permission.RECORD_AUDIO". Already granted ones are
		// dropped, and if none remain the callback is answered true at once without a dialog.
		String[] permissions = permissions_.split("&");
		ArrayList<String> needPermissions = new ArrayList<>();
		for (String permission : permissions) {
			if (!isPermissionGranted(permission)) {
				needPermissions.add(permission);
			}
		}
		if (needPermissions.size() == 0) {
			callLocalScriptFunction(callbackId, true);
			return;
		}
		// Only the missing permissions are requested, so the result array covers just those.
		String[] permissions2 = needPermissions.toArray(new String[0]);
		try {
			_requestPermissionCallback = callbackId;
			ActivityCompat.requestPermissions(_appActivity, permissions2, REQUEST_PERMISSION_CODE);
		} catch(Exception e) {
			notifyJavaExceptionToScript(e);
			callLocalScriptFunction(callbackId, false);
			_requestPermissionCallback = 0;
		}
	}
	/***
	 * 保存图片到相册
	 * @param path 图片路径
	 * @param folderName 路径名称
	 * @param fileName 文件名称
	 * @return 保存成功/失败
	 */
	public static boolean saveImageToGallery(String path, String folderName, String fileName) {
		try {
			File srcFile = new File(path);
			if (!srcFile.exists()) {
				return false;
			}

			// From API 29 the image goes through saveImageToMediaStore and folderName is not used.
			// Earlier versions write a JPEG into that folder under public Pictures and register it
			// by its DATA path.
			Bitmap bitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Uri result = saveImageToMediaStore(activity(), fileName, bitmap);
				return result != null;
			} else {
				String albumPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + folderName;
				File albumDir = new File(albumPath);
				boolean doSave = true;
				if (!albumDir.exists()) {
					doSave = albumDir.mkdirs();
				}
				// A folder that can't be created fails the save before any file is written.
				if (!doSave) return false;

				File destfile = new File(albumDir, fileName);
				String filename = destfile.getAbsolutePath();
				OutputStream stream = new FileOutputStream(destfile);
				// Re-encoded as JPEG at quality 100 whatever fileName's extension is.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				stream.close();
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filename);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
				activity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				return true;
			}
		} catch (Exception e) {
			notifyJavaExceptionToScript(e);
			return false;
		}
	}

	public static Uri saveImageToMediaStore(Context context, String displayName, Bitmap bitmap) {
		Uri contentUri;
		// On API 29 and later the row is inserted with IS_PENDING set, written, then updated to 0,
		// so other apps see the image only once it is complete. Older versions insert and write
		// without that flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else {
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.IS_PENDING, 1);
		}

		try {
			Uri itemUri = context.getApplicationContext().getContentResolver().insert(contentUri, values);
			// A refused insert returns null before anything is written.
			if (itemUri == null) {
				return null;
			}
			OutputStream outputStream = context.getApplicationContext().getContentResolver().openOutputStream(itemUri, "w");
			// If no stream can be opened, the row is kept and its URI still returned.
			if (outputStream != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				outputStream.close();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.clear();
				values.put(MediaStore.Images.Media.IS_PENDING, 0);
				context.getApplicationContext().getContentResolver().update(itemUri, values, null, null);
			}

			return itemUri;
		} catch (FileNotFoundException e) {
			notifyJavaExceptionToScript(e);
		} catch (IOException e) {
			notifyJavaExceptionToScript(e);
		}
		return null;
	}

	public static String getIntentInfo(String key) {
		// Reads a string extra from the intent that started the activity. A missing key, a
		// non-string value or a failure all yield an empty string instead of null.
		String v = null;
		Intent intent = activity().getIntent();
		try {
			v = intent.getStringExtra(key);
		} catch (Exception ignored) {
			v = "";
		}
		return v == null ? "" : v;
	}
	//系统相关
	/**
	 * 获取api等级
	 * @return int 当前的sdk的版本号
	 */
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 获取app的targetVersion
	 * @return int app的targetSdkVersion
	 */
	public static int getTargetVersion() {
		return _appActivity.getApplicationInfo().targetSdkVersion;
	}
	public static String getDeviceName() {
		return Build.MODEL;
	}
	public static String getCpuArchitecture() {
		// Value of the os.arch system property.
		return System.getProperty("os.arch");
	}
	/**
	 * 获取电池属性
	 * @return 电池属性
	 */
	public static String getBatteryProperties() {
		JSONObject ps = new JSONObject();

		// IntentFilter 用于描述一个 Intent 的过滤条件
		// ACTION_BATTERY_CHANGED 是用于接收电池状态变化的广播
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

		// 以空接收器注册，获取粘性广播中的当前电池状态
		Intent batteryStatus = _appActivity.registerReceiver(null, filter);
		// Registering a null receiver only returns the last sticky battery broadcast, so nothing
		// stays registered; with no broadcast the result is "{}".
		if (batteryStatus != null) {
			try {
				// 获取电池的当前状态
				ps.put("level", batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
				// level is counted out of scale, so percent = level * 100 / scale; 45 of 100 is
				// 45%. Temperature is in tenths of a degree Celsius and voltage in millivolts.
				ps.put("scale", batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
				ps.put("status", batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
				ps.put("temperature", batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
				ps.put("voltage", batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
				ps.put("health", batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));
				ps.put("present", batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false));
				ps.put("plugged", batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));

			} catch (JSONException ex) {
				notifyJavaExceptionToScript(ex);
			}
		}
		return ps.toString();
	}

	/**
	 * 获取可用内存
	 * @return 可用内存大小（KB）
	 */
	public static int getAvailMemory() {
		ActivityManager activityManager = (ActivityManager) _appActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// availMem is in bytes, so dividing by 1024 gives KB; example: 3221225472 bytes becomes
		// 3145728.
		activityManager.getMemoryInfo(memoryInfo);
		// 返回可用内存大小
		return (int) (memoryInfo.availMem / 1024);
	}
	
	/***
	 * 打开系统应用管理界面
	 * @param pkg 打开包名对应的app，传''表示本app
	 */
	public static void openAppSettings(String pkg) {
		// An empty name means this app; a null name throws here, outside tryLogic.
		if (pkg.isEmpty()) {
			pkg = _appActivity.getPackageName();
		}
		String appPackage = pkg;
		tryLogic(() -> {
			Intent intent = new Intent();
			// NEW_TASK opens the details page as its own task; launch failures are logged by
			// tryLogic.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			Uri uri = Uri.fromParts("package", appPackage, null);
			intent.setData(uri);
			_appActivity.startActivity(intent);
		});
	}

	/***
	 * Android 10及以上时，当前存储是否是老模式。
	 *
	 * @return true：使用的老模式；低于Android 10时返回false
	 */
	public static boolean isStorageLegacy() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return Environment.isExternalStorageLegacy();
		}
		return false;
	}

	/**
	 * 获取一个android唯一标识
	 * @return 返回Android Id
	 */
	public static String getAndroidId() {
		// Null from Settings.Secure becomes an empty string, so callers never receive null.
		@SuppressLint("HardwareIds") String id = Settings.Secure.getString(_appActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			id = "";
		}
		return id;
	}

	/**
	 * 获取一个可写文件路径
	 * @return 可写文件路径
	 */
	public static File getWritablePath(String... pathes) {
		// Each segment is appended under the app's private files directory with the platform
		// separator, and no directory is created. Example: ("saves", "a.dat") gives
		// filesDir/saves/a.dat, and no arguments gives filesDir itself.
		StringBuilder path = new StringBuilder(_appActivity.getFilesDir().getAbsolutePath());
		for(String p : pathes) {
			path.append(File.separator).append(p);
		}
		return new File(path.toString());
	}

	/**
	 * 获取应用图标的id
	 */
	public static int getIconID(Context context) {
		// A null context falls back to the stored activity; 0 is returned when the package info
		// can't be read.
		if (context == null) context = _appActivity;
		try {
			PackageManager manager = context.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), 0);
			return info.icon;
		} catch (Exception e) {
			return 0;
		}
	}
	/**生成Bitmap(解决不同R值的Icon有可能是VectorDrawable的问题)**/
	public static Bitmap getBitmapForDrawable(Drawable drawable) {
		// A BitmapDrawable hands back its own bitmap without copying; any other drawable, such as
		// a vector, is drawn onto a new ARGB_8888 bitmap at its intrinsic size.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth();
		// Drawables with no intrinsic size report -1, so they are drawn onto a 1x1 bitmap instead
		// of passing an invalid size to createBitmap.
		if (w <= 0) w = 1;
		int h = drawable.getIntrinsicHeight();
		if (h <= 0) h = 1;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	public static Bitmap getBitmapForId(Context context, int resId) {
		if (context == null) context = _appActivity;
		// An id that names no drawable throws Resources.NotFoundException here.
		Drawable drawable = ContextCompat.getDrawable(context, resId);
		return getBitmapForDrawable(drawable);
	}


	public static void addStringToClipboard(String label, String text) {
		// Posted to the UI thread so it may be called from any thread; the copy happens after this
		// method returns.
		_appActivity.runOnUiThread(() -> {
			ClipboardManager cm = (ClipboardManager)_appActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText(label, text);
			cm.setPrimaryClip(clipData);
		});
	}

	public static void getStringFromClipboard(int callbackId) {
		// Replies on the UI thread: with no arguments when the clipboard is empty, otherwise with
		// the first item coerced to text, which turns URI and intent items into a text form.
		_appActivity.runOnUiThread(() -> {
			ClipboardManager cm = (ClipboardManager)_appActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm == null || !cm.hasPrimaryClip()) {
				callLocalScriptFunction(callbackId);
				return ;
			}
			ClipData clipData = cm.getPrimaryClip();
			if (clipData == null || clipData.getItemCount() <= 0) {
				callLocalScriptFunction(callbackId);
				return ;
			}
			String s = clipData.getItemAt(0).coerceToText(_appActivity).toString();
			callLocalScriptFunction(callbackId, s);
		});
	}

	/**
	 *
	 * @param title 分享标题
	 * @param msg 分享的文本
	 * @param blackPkgName 排除掉某些包名的分享
	 * @return 是否分享成功
	 */
	public static boolean openSystemShare(String title, String msg, String blackPkgName) {
		try {
			// blackPkgName is split on commas or pipes, for example "mail,notes|chat". A target is
			// excluded when its package name contains any non-empty piece, so "mail" also hides
			// "com.example.mailbox".
			String[] excludePackages = blackPkgName.split("[,|]");
			Set<String> exludeComponentsSet = new HashSet<>(Arrays.asList(excludePackages));

			// Used only to discover which share targets to exclude; the chooser is built from a
			// separate intent with the same content.
			Intent testIntent = new Intent(Intent.ACTION_SEND);
			testIntent.setType("text/plain");
			testIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			testIntent.putExtra(Intent.EXTRA_TEXT, msg);

			List<ResolveInfo> resInfo = _appActivity.getPackageManager().queryIntentActivities(testIntent, 0);

			List<ComponentName> exludeComponents = new ArrayList<>();
			for (int i = 0; i < resInfo.size(); i++) {
				ResolveInfo ri = resInfo.get(i);
				String packageName = ri.activityInfo.packageName;
				boolean isExclude = false;
				for (String excludePackage : exludeComponentsSet) {
					if (!TextUtils.isEmpty(excludePackage) && packageName.contains(excludePackage)) {
						isExclude = true;
					}
				}
				if (isExclude) {
					exludeComponents.add(new ComponentName(packageName, ri.activityInfo.name));
				}
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, msg);

			Intent chooserIntent = Intent.createChooser(intent, title);
			// The matched activities are hidden in the chooser. The method returns true once the
			// chooser starts, not once anything is shared.
			chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exludeComponents.toArray(new Parcelable[] {}));
			_appActivity.startActivity(chooserIntent);
		} catch (Exception e) {
			notifyJavaExceptionToScript(e);
			return false;
		}
		return true;
	}

	/**
	 * 打开应用通知设置页面
	 */
	public static void openNotificationSettings() {
		// Both branches use the same action; below API 26 the package and uid go into
		// "app_package" and "app_uid" extras instead of EXTRA_APP_PACKAGE. A launch failure is not
		// caught here.
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 使用新的API来打开通知设置页面
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, _appActivity.getPackageName());
		} else {
			// 使用旧的API来打开通知设置页面
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", _appActivity.getPackageName());
			intent.putExtra("app_uid", _appActivity.getApplicationInfo().uid);
		}
		_appActivity.startActivity(intent);
	}


	//通过经纬度返回当前位置的信息，如果有多个结果，结果可能有多个
	public static String getLocationInfo(String param) {
		// param is JSON with required latitude and longitude and an optional max (default 1), e.g.
		// {"latitude":31.2,"longitude":121.5,"max":3}. getFromLocation blocks during the lookup.
		// Any failure is logged and returns whatever addresses were added so far, often "[]".
		JSONArray jsa = new JSONArray();
		try {
			JSONObject jso = new JSONObject(param);

			double latitude = jso.getDouble("latitude");
			double longitude = jso.getDouble("longitude");
			int max = jso.optInt("max", 1);

			List<Address> addresses = new Geocoder(_appActivity).getFromLocation(latitude, longitude, max);
			if (addresses == null) addresses = new ArrayList<>();
			for (int i = 0; i < addresses.size(); i++) {
				Address address = addresses.get(i);
				JSONObject jso2 = new JSONObject();
				// Each address becomes an object keyed by its getter names; JSONObject.put with a
				// null value leaves that key out.
				jso2.put("getCountryName", address.getCountryName());
				jso2.put("getCountryCode", address.getCountryCode());
				jso2.put("getLatitude", address.getLatitude());
				jso2.put("getLongitude", address.getLongitude());
				jso2.put("getPhone", address.getPhone());
				jso2.put("getPostalCode", address.getPostalCode());
				jso2.put("getPremises", address.getPremises());
				jso2.put("getAdminArea", address.getAdminArea());
				jso2.put("getFeatureName", address.getFeatureName());
				jso2.put("getLocality", address.getLocality());
				jso2.put("getSubLocality", address.getSubLocality());
				jso2.put("getSubThoroughfare", address.getSubThoroughfare());
				jso2.put("getUrl", address.getUrl());
				jsa.put(jso2);
			}
		} catch (Exception e) {
			notifyJavaExceptionToScript(e);
		}
		return jsa.toString();
	}
	/**
	 * 跳转googlePlay
	 * @param pkgName 商品包名
	 */
	public static void openGooglePlay(String pkgName) {
		// An empty name means this app. The store app is targeted by explicit component; if that
		// launch throws, the store web page is opened in the named browser activity instead, and a
		// failure there propagates to the caller.
		if (TextUtils.isEmpty(pkgName))
			pkgName = _appActivity.getPackageName();
		try {
			Intent intent= new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + pkgName));
			intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_appActivity.startActivity(intent);
		} catch (Exception e) {
			// 未安装Google Play
			notifyJavaExceptionToScript(e);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_appActivity.startActivity(intent);
		}
	}
}
