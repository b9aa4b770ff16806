/*
 * Runs asynchronous HTTP downloads requested as JSON strings and reports progress, success and
 * failure back through CommonInterface.SendMessageToLua under the caller's tag. httpDownloadData
 * and httpDownloadFile parse the request and require a tag. They then hand off to their Safe
 * counterparts, which build an OkHttp request, lazily create a shared static client and enqueue
 * the call. The callbacks run later on OkHttp's threads. The data path returns the body as text or
 * Base64 inside the message, while the file path streams to "path.temp" and renames it to path
 * when the body ends. Each kind of download keeps its own client, built on first use, so the
 * timeout of the first request of that kind applies to all later ones.
 */
package com.lorrelix.lib;

import android.app.Activity;
import android.util.Base64;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloadTool {

    /**
     * Values for forceDataType: NONE lets the Content-Type decide between text and Base64, and
     * UTF8 forces text decoding. Any other value, BINARY included, falls into the Base64 branch,
     * because only 0 and 1 are tested.
     */
    private static int FORCE_DATA_TYPE_NONE = 0;
    private static int FORCE_DATA_TYPE_UTF8 = 1;
    private static int FORCE_DATA_TYPE_BINARY = -1;
    /**
     * Built by the first data request and reused afterwards; its connect and read timeouts come
     * from that first request's "timeout" in seconds, default 30.
     */
    private static OkHttpClient downloadDataClient;
    /**
     * Set only when still null, so the first activity passed to either public entry point is kept
     * and later ones are ignored.
     */
    static Activity mContext;

    /**
     * Single route to the Lua side: tag identifies the request, success is a CommonInterface code,
     * data carries the payload and the last argument receives the JSON status object with url,
     * funcName and msg.
     */
    static private void sendMessageToLua(String tag, int success, String data, String callback) {
        CommonInterface.SendMessageToLua(tag, success, data, callback);
    }

    /**
     * Returns true as soon as the call is enqueued; the outcome arrives later through the
     * callbacks. Anything thrown before enqueue propagates to httpDownloadData, which reports it
     * under the tag.
     */
    private static boolean httpDownloadDataSafe(final String tag, JSONObject jsonObject) throws Exception {
        String oldUrl = jsonObject.optString("url", "");
        // Only "post" in any casing takes the POST branch; every other method string, including
        // unknown ones, is sent as GET.
        String method = jsonObject.optString("method", "get").toUpperCase();
        final String params = jsonObject.optString("params", "");
        final String header = jsonObject.optString("header", "");
        final int forceDataType = jsonObject.optInt("forceDataType", FORCE_DATA_TYPE_NONE);
        // Progress throttling: a progress message goes out only when the percentage has grown by
        // at least step since the last one and more than millisecStep milliseconds have passed.
        final int step = jsonObject.optInt("step", 1);
        final int millisecStep = jsonObject.optInt("millisecStep", 100);

        final Request.Builder builder = new Request.Builder();
        String url = oldUrl;
        if (method.equalsIgnoreCase("post")) {
            //post
            RequestBody requestBody;
            // The body's media type is taken from the "Content-type" key of the header JSON, with
            // that exact casing. If header is not valid JSON or lacks that key, the body falls
            // back to text/plain in UTF-8. params is sent verbatim as the body.
            try {
                JSONObject headerObj = new JSONObject(header);
                requestBody = RequestBody.create(MediaType.parse(headerObj.getString("Content-type")), params);
            } catch (Exception e) {
                requestBody = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), params);
            }
            builder.post(requestBody);
        } else {
            //get
            try {
                final String[] key = new String[1];
                final JSONObject paramsObj = new JSONObject(params);
                final Iterator it = paramsObj.keys();
                while (it.hasNext()) {
                    key[0] = (String) it.next();
                    if (url.contains("?"))
                        url += "&" + (key[0] + "=" + URLEncoder.encode(paramsObj.optString(key[0], ""), "UTF-8"));
                    else
                        url += "?" + (key[0] + "=" + URLEncoder.encode(paramsObj.optString(key[0], ""), "UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.get();
        }
        // The URL is set only after the query string is complete. An invalid or empty header
        // string adds no headers; its exception is printed and the request proceeds.
        builder.url(url);
        try {
            final JSONObject headerObj = new JSONObject(header);
            final Iterator it = headerObj.keys();
            String key;
            while (it.hasNext()) {
                key = (String) it.next();
                builder.addHeader(key, headerObj.optString(key, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        Request request = builder.build();
        if (null == downloadDataClient) {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            httpBuilder.connectTimeout(jsonObject.optInt("timeout", 30), TimeUnit.SECONDS);
            httpBuilder.readTimeout(jsonObject.optInt("timeout", 30), TimeUnit.SECONDS);
            // Keeps at most 5 idle connections and evicts each one after 1 second idle.
            httpBuilder.connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS));
            downloadDataClient = httpBuilder.build();
        }
        // enqueue returns at once; later, onFailure or onResponse runs on an OkHttp thread.
        downloadDataClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("url", oldUrl);
                    obj.put("funcName", "failure");
                    obj.put("msg", "OKHTTP ON FAILURE, MESSAGE:" + CommonUtils.getSummaryFromThrowable(e));
                    HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_FAILURE, "", obj.toString());
                } catch (JSONException ee) {
                    ee.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                StringBuilder sb = new StringBuilder();
                char[] charBuff = new char[4096];
                InputStream is = null;
                Reader reader = null;
                try {
                    if (response.isSuccessful()) {
                        if (null != response.body()) {



                            JSONObject obj = new JSONObject();
                            int charReadLen;
                            // A missing Content-Type becomes "EMPTY", which contains none of the
                            // text markers, so such a body goes to Base64 unless UTF8 is forced.
                            String responseType = response.header("Content-Type", "EMPTY").toLowerCase();
                            // textual responses are read as UTF-8 unless a data type is forced; everything else is sent as Base64
                            if (((responseType.contains("text") || responseType.contains("json") || responseType.contains("xml"))
                                    && forceDataType == FORCE_DATA_TYPE_NONE) || forceDataType == FORCE_DATA_TYPE_UTF8) {
                                is = response.body().byteStream();
                                // Progress counts the bytes read, as fullSize does, not the characters.
                                final long[] bytesRead = {0};
                                reader = new InputStreamReader(new FilterInputStream(is) {
                                    @Override
                                    public int read(byte[] b, int off, int len) throws IOException {
                                        int n = super.read(b, off, len);
                                        if (n > 0) bytesRead[0] += n;
                                        return n;
                                    }
                                }, "UTF-8");
                                // contentLength is -1 when the server sent no length. Then the
                                // percentage is negative, for example 500 bytes read gives -50000,
                                // so no progress message is ever sent.
                                long fullSize = response.body().contentLength();
                                long numCurrent = 0, timeLast = 0;
                                int percentLast = 0, percentNow;
                                long timeNow;
                                while ((charReadLen = reader.read(charBuff, 0, 4096)) != -1) {
                                    sb.append(charBuff, 0, charReadLen);
                                    numCurrent = bytesRead[0];
                                    //send progress
                                    timeNow = System.currentTimeMillis();
                                    // Float division then truncation: 2,048 of 8,192 bytes gives
                                    // 25.
                                    percentNow = (int) (1.0f * numCurrent / fullSize * 100);
                                    // timeLast starts at 0, so the first message depends only on
                                    // the percentage having grown by step.
                                    if (percentNow - percentLast >= step && timeNow - timeLast > millisecStep) {
                                        timeLast = timeNow;
                                        percentLast = percentNow;
                                        JSONObject obj1 = new JSONObject();
                                        obj1.put("url", oldUrl);
                                        obj1.put("funcName", "progress");
                                        obj1.put("msg", "progress");
                                        obj1.put("total", fullSize);
                                        obj1.put("current", numCurrent);
                                        HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_SUCCESS, "", obj1.toString());
                                    }
                                }//end while
                                obj.put("isBase64Binary", false);
                            } else {
                                //binary
                                sb.append(Base64.encodeToString(response.body().bytes(), Base64.DEFAULT));
                                // bytes() reads the whole body into memory, so this branch sends
                                // no progress messages. Base64.DEFAULT inserts line breaks into
                                // the encoded text.
                                obj.put("isBase64Binary", true);
                            }

                            obj.put("url", oldUrl);
                            obj.put("funcName", "success");
                            obj.put("msg", "success");
                            // The entire body travels as the data argument; isBase64Binary in the
                            // status tells the receiver whether to decode it.
                            HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_SUCCESS, sb.toString(), obj.toString());
                        } else
                            throw new Exception("response body is empty");
                    } else {
                        throw new RuntimeException("OKHTTP NOT SUCCESSFUL, CODE:" + response.code());
                    }
                } catch (Exception e) {
                    // The failure msg is the first 100 characters of the stack trace; the inner
                    // catch swallows anything thrown while building or sending that report.
                    e.printStackTrace();
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("url", oldUrl);
                        obj.put("funcName", "failure");
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        obj.put("msg", sw.toString().substring(0, 100));
                        HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_FAILURE, "failure", obj.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Error e) {
                    e.printStackTrace();
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("url", oldUrl);
                        obj.put("funcName", "failure");
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        obj.put("msg", sw.toString().substring(0, 100));
                        HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_FAILURE, "failure", obj.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } finally {
                    // The stream is closed before the reader. Both are closed on every path,
                    // including failures, and so is the response, which an error reply leaves open.
                    if (null != is) {
                        is.close();
                    }
                    if (null != reader) {
                        reader.close();
                    }
                    // Closing the response returns its connection to the pool.
                    response.close();
                }
            }
        });
        return true;
    }

    /**
     * Entry point for in-memory downloads. Returns false only when jsonStr is not valid JSON or
     * has no "tag"; in that case nothing reaches Lua because there is no tag to route by.
     */
    static public boolean httpDownloadData(final String jsonStr, Activity activity) {
        if (null == mContext)
            mContext = activity;
        try {
            final JSONObject jsonObject = new JSONObject(jsonStr);
            final String tag = jsonObject.optString("tag", null);
            final String oldUrl = jsonObject.optString("url", null);
            if (tag != null) {
                try {
                    return httpDownloadDataSafe(tag, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject obj = new JSONObject();
                    obj.put("funcName", "failure");
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    obj.put("msg", sw.toString().substring(0, 100));
                    if (null != oldUrl)
                        obj.put("url", oldUrl);
                    HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_FAILURE, "", obj.toString());
                    // Returns true even on failure because the failure has already been delivered
                    // to Lua under the tag.
                    return true;
                }
            } else
                throw new Exception("tag is empty in http download data request");
        } catch (Exception e) {
            // Without a usable tag the error cannot be sent to Lua, so it goes through CommonUtils
            // instead.
            CommonUtils.reportThrowable(e, "httpDownloadData");
            return false;
        }
    }

    /**
     * Separate client for file downloads; only the connect timeout is taken from the request, and
     * the read timeout stays at OkHttp's default.
     */
    private static OkHttpClient downloadFileClient = null;

    /**
     * Streams the body to "path.temp" and renames it to path after the last byte, sending progress
     * along the way and the absolute path on success. Returns true once enqueued; exceptions from
     * setup propagate to httpDownloadFile.
     */
    private static boolean httpDownloadFileSafe(final String tag, final JSONObject jsonObject) throws Exception {
        final String url = jsonObject.optString("url", "");
        final String path = jsonObject.optString("path", "");
        final int step = jsonObject.optInt("step", 1);
        final int millisecStep = jsonObject.optInt("millisecStep", 100);

        Request request = new Request.Builder().url(url).build();

        // Writing to a separate temp file means path itself is filled only by the rename after the
        // whole body has been read.
        final File fileTemp = new File(path + ".temp");
        final File file = new File(path);

        // Both files are removed before the request, so an earlier download's content cannot
        // remain at path. This matters for the temp file too, because RandomAccessFile in "rw"
        // mode does not truncate: old trailing bytes would survive a shorter new body.
        if (fileTemp.isFile()) fileTemp.delete();
        if (file.isFile()) file.delete();

        // Missing parent folders are created up front; if that fails, the exception reaches
        // httpDownloadFile and is reported under the tag.
        File fileParent = file.getParentFile();
        if (!fileParent.isDirectory()) {
            if (!fileParent.mkdirs())
                throw new Exception("creating folder failed");
        }

        if (null == downloadFileClient) {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            httpBuilder.connectTimeout(jsonObject.optInt("timeout", 30), TimeUnit.SECONDS);
            httpBuilder.connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS));
            downloadFileClient = httpBuilder.build();
        }
        downloadFileClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("url", url);
                    obj.put("funcName", "failure");
                    obj.put("msg", "OKHTTP ON FAILURE, MESSAGE:" + CommonUtils.getSummaryFromThrowable(e));
                    HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_FAILURE, "", obj.toString());
                } catch (JSONException ee) {
                    ee.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] buf = new byte[8192];
                InputStream is = null;
                RandomAccessFile randomAccessFile = null;
                long lastTime, currentTime, current;
                int lastPercent = 0, percent;
                try {
                    if (response.isSuccessful()) {
                        is = response.body().byteStream();
                        long fullLen = response.body().contentLength();
                        // "rw" creates the temp file if needed, and writes proceed sequentially
                        // from offset 0.
                        randomAccessFile = new RandomAccessFile(fileTemp, "rw");

                        int rLen;
                        current = 0;
                        lastTime = 0;
                        while ((rLen = is.read(buf)) != -1) {
                            randomAccessFile.write(buf, 0, rLen);
                            current += rLen;
                            // Same percentage rule as the data path: 4,096 of 16,384 bytes gives
                            // 25, and an unknown length of -1 gives negative values, so no
                            // progress messages are sent.
                            percent = (int) (1.0f * current / fullLen * 100);
                            currentTime = System.currentTimeMillis();
                            if (percent - lastPercent >= step && currentTime - lastTime > millisecStep) {
                                lastTime = currentTime;
                                lastPercent = percent;
                                JSONObject obj = new JSONObject();
                                obj.put("url", url);
                                obj.put("funcName", "progress");
                                obj.put("msg", "progress");
                                obj.put("total", fullLen);
                                obj.put("current", current);
                                HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_SUCCESS, "", obj.toString());
                            }
                        }//end while
                        fileTemp.renameTo(file);
                        JSONObject obj = new JSONObject();
                        obj.put("url", url);
                        obj.put("funcName", "success");
                        obj.put("msg", "success");
                        // The data argument carries the final file's absolute path.
                        HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_SUCCESS, file.getAbsolutePath(), obj.toString());
                    } else {
                        throw new RuntimeException("OKHTTP NOT SUCCESSFUL, CODE:" + response.code());
                    }
                } catch (SocketException e) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("url", url);
                        obj.put("funcName", "failure");
                        obj.put("msg", "network is disconnected:" + e.getMessage());
                        HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_SUCCESS, "", obj.toString());
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("url", url);
                        obj.put("funcName", "failure");
                        obj.put("msg", "occurred exception in onResponse:" + e.getMessage());
                        HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_SUCCESS, "", obj.toString());
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }
                } finally {
                    // Each close has its own try, so a failing close cannot skip the ones after
                    // it.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (randomAccessFile != null) {
                        try {
                            randomAccessFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    response.close();
                    // make the downloaded file readable by everyone and writable by its owner only
                    try {
                        // Runs in finally after every response, failures included, even when path
                        // does not exist. start() returns without waiting for chmod, and an
                        // IOException from starting it is ignored.
                        String[] cmds = {"chmod", "644", file.getPath()};
                        ProcessBuilder builder = new ProcessBuilder(cmds);
                        builder.start();
                    } catch (IOException e) {
                    }
                }
            }

        });
        return true;
    }

    /**
     * Entry point for file downloads with the same contract as httpDownloadData: false only for
     * invalid JSON or a missing tag, true once the request is enqueued or its setup failure has
     * been reported to Lua.
     */
    static public boolean httpDownloadFile(final String jsonStr, Activity activity) {
        if (null == HttpDownloadTool.mContext)
            HttpDownloadTool.mContext = activity;
        try {

            final JSONObject jsonObject = new JSONObject(jsonStr);
            //check
            final String tag = jsonObject.optString("tag", null);
            final String oldUrl = jsonObject.optString("url", null);
            if (tag != null) {
                try {
                    return httpDownloadFileSafe(tag, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject obj = new JSONObject();
                    obj.put("funcName", "failure");
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    obj.put("msg", sw.toString().substring(0, 100));
                    if (null != oldUrl)
                        obj.put("url", oldUrl);
                    HttpDownloadTool.sendMessageToLua(tag, CommonInterface.MESSAGE_FAILURE, "", obj.toString());
                    return true;
                }
            } else
                throw new Exception("tag is empty in http download data request");
        } catch (Exception e) {
            CommonUtils.reportThrowable(e, "httpDownloadFile");
            return false;
        }
    }


}
