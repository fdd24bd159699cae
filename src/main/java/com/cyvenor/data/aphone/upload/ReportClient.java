/*
 * Sends analytics reports over HTTP or HTTPS and keeps the shared set of common report parameters.
 * A single instance from getInstance holds the application context and creates the static
 * commonParams map, which setCommonParams and buildCommonParams fill and which every caller sees.
 * sendRequest picks GET or POST by method name, then requestGet or requestPost picks the plain or
 * TLS path by URL prefix. GET encodes the parameters into the query string through appendParams
 * and appendParam, while POST sends them as a JSON body adjusted by formatBody. Each request path
 * folds its outcome into an HttpResponse, and the POST paths store a failed event through
 * saveEventLog unless its event id is one of two excluded types.
 */
package com.cyvenor.data.aphone.upload;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.hunantv.imgo.global.UserState;
import com.hunantv.imgo.util.AppInfoUtil;
import com.cyvenor.data.aphone.core.bean.CommonParamsBean;
import com.cyvenor.data.aphone.core.bean.EventBean;
import com.cyvenor.data.aphone.core.constants.EventContants;
import com.cyvenor.data.aphone.core.db.DbTables;
import com.cyvenor.data.aphone.core.identity.IdentityHolder;
import com.cyvenor.data.aphone.core.util.DeviceInfo;
import com.cyvenor.data.aphone.core.util.EventStore;
import com.cyvenor.data.aphone.core.util.LogUtil;
import com.cyvenor.data.aphone.core.util.NetUtil;
import com.cyvenor.data.aphone.core.util.ParamParser;
import com.cyvenor.data.aphone.core.util.StringUtil;
import com.cyvenor.data.aphone.core.util.TimeUtils;
import com.cyvenor.data.aphone.upload.response.HttpResponse;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * 上报客户端 涉及：上报请求和响应、公共参数
 */
public class ReportClient {

    /**
     * Application context captured by the first constructor call that finds it unset; later calls
     * never replace it, and saveEventLog and buildCommonParams read it.
     */
    private static Context appContext = null;

    /**
     * Used only by the exception log in postBody.
     */
    private final static String LOG_TAG = ReportClient.class.getSimpleName();

    /**
     * These hold the last values passed to setCommonParams; being public and static, they are
     * shared by every instance.
     */
    public static String guid;
    public static String sid;
    public static String channel;
    public static String uuid;
    /**
     * Starts as an empty string rather than null, unlike the fields around it.
     */
    public static String p2p = "";
    public static String ext1;
    public static String ext2;


    /**
     * Created anew by each constructor call, so constructing another ReportClient discards
     * everything put so far; before any constructor runs it is null and putParam ignores writes to
     * it.
     */
    private static Map<String, String> commonParams;//公共参数
    private static Map<String, String> headerParams;
    /**
     * Milliseconds; 5 * 1000 = 5000 fits in a short (max 32767). Only the plain-HTTP paths read
     * these two values, while the HTTPS paths use their own 25-second timeouts.
     */
    public static short connectTimeout = 5 * 1000;//设置连接超时时间
    public static short readTimeout = 5 * 1000;// 读取超时

    /**
     * Leaves commonParams, headerParams and appContext untouched, so if only this constructor has
     * run, commonParams stays null and every putParam into it is dropped.
     */
    public ReportClient() {
    }

    public ReportClient(Context context) {
        commonParams = new HashMap<>();
        headerParams = new HashMap<>();
        if (appContext == null) {
            // Keeps the application context rather than the one passed in, so an Activity given
            // here is not held by the static field.
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner one stops two threads that both saw null from each building one. The context
     * argument matters only on the first successful call.
     */
    public static ReportClient getInstance(Context context) {
        if (null == instance) {
            synchronized (ReportClient.class) {
                if (null == instance) {
                    instance = new ReportClient(context);
                }
            }
        }
        return instance;
    }

    private static ReportClient instance;

    /**
     * 网络通信--公共参数的规范
     */
    public void setCommonParams(String guid, String sid, String channel,
                                String p2p, String uuid, String ext1, String ext2) {
        // Records the raw values in the static fields and also copies them into commonParams, with
        // channel stored under the short key "ch"; through putParam a null or empty value becomes
        // an empty string in the map.
        ReportClient.guid = guid;
        ReportClient.sid = sid;
        ReportClient.channel = channel;
        ReportClient.p2p = p2p;
        ReportClient.uuid = uuid;
        ReportClient.ext1 = ext1;
        ReportClient.ext2 = ext2;
        putParam(commonParams, "guid", guid);
        putParam(commonParams, "sid", sid);
        putParam(commonParams, "ch", channel);
        putParam(commonParams, "uuid", uuid);
        putParam(commonParams, "p2p", p2p);
    }

    /**
     * 构建公共上报参数
     *
     * @return
     */
    public static Map<String, String> buildCommonParams() {
        // Refreshes and returns the live shared commonParams map itself, not a copy, so later puts
        // by any caller show up in every holder of the result. Values such as the time stamp and
        // network type are read fresh on each call. If no constructor has run yet, commonParams is
        // null, each putParam returns early and the method returns null.
        putParam(commonParams, "isdebug", DeviceInfo.getIsDebug());
        putParam(commonParams, "did", AppInfoUtil.getDeviceId());
        putParam(commonParams, "time", TimeUtils.formatTime(System.currentTimeMillis()));
        // The network type is looked up through appContext, so it depends on a constructor having
        // stored the context first.
        putParam(commonParams, "net", NetUtil.getNetType(appContext)); // 网络类型
        putParam(commonParams, "mf", DeviceInfo.getManufacturer());
        putParam(commonParams, "mod", DeviceInfo.getModel());
        putParam(commonParams, "sver", AppInfoUtil.getOsVersion()); // 系统版本
        putParam(commonParams, "bdsv", DeviceInfo.getSdkVersion());
        putParam(commonParams, "aver", AppInfoUtil.getAppVersion()); // 版本号
        // Null or empty rdc and rch are sent as empty strings, so both keys are always present.
        putParam(commonParams, "rdc", StringUtil.isEmpty(CommonParamsBean.rdc) ? "" : CommonParamsBean.rdc);
        putParam(commonParams, "rch", StringUtil.isEmpty(CommonParamsBean.rch) ? "" : CommonParamsBean.rch);
        putParam(commonParams, "", IdentityHolder.getInstance().getFirstValue());
        // Overwrites any uuid stored by setCommonParams with the value from AppInfoUtil.
        putParam(commonParams, "uuid", AppInfoUtil.getUuid());
        putParam(commonParams, "", AppInfoUtil.getExtraId());
        putParam(commonParams, "mac", AppInfoUtil.getMacAddress());
        putParam(commonParams, "", UserState.getState().equals("-1") ? "0" : UserState.getState());
        putParam(commonParams, "", p2p);
        return commonParams;
    }

    /**
     * 移除上报公共参数
     */
    public synchronized static Map<String, String> removeExcludedParams(Map<String, String> params) {
        // Strips six keys from the given map in place and returns that same map. Any map holding
        // one of them has at least one entry, so the first pass of the loop already removes all
        // six and later passes find nothing.
        for (int i = 0; i < params.size(); i++) {
            if (params.containsKey("t")) {
                params.remove("t");
            }
            if (params.containsKey("av")) {
                params.remove("av");
            }
            if (params.containsKey("sv")) {
                params.remove("sv");
            }
            if (params.containsKey("nt")) {
                params.remove("nt");
            }
            if (params.containsKey("md")) {
                params.remove("md");
            }
            if (params.containsKey("tst")) {
                params.remove("tst");
            }
        }
        return params;
    }

    /**
     * Drops the write when the map is null or the key is null or empty; a null or empty value is
     * stored as "" so the key still appears. Example: putParam(m, "mac", null) stores mac -> "".
     */
    public static void putParam(Map<String, String> params, String key, String value) {
        if (null == params || TextUtils.isEmpty(key)) {
            return;
        }
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        } else {
            params.put(key, "");
        }
    }

    /**
     * Dispatch is case-sensitive: "GET" and "POST" are handled, "get" or any other text returns
     * null, and a null method throws NullPointerException.
     */
    public synchronized HttpResponse sendRequest(String url, String eventId, String bid, String method, HashMap<String, String> params) throws UnsupportedEncodingException {
        LogUtil.debug("big_data_sdk", "####################  getResponse  Url:" + url + "   参数：" + params);
        if (method.equals("GET")) {
            return requestGet(url, eventId, bid, params);
        } else if (method.equals("POST")) {
            return requestPost(url, eventId, bid, params);
        } else {
            return null;
        }
    }

    /**
     * eventId and bid are not passed on, so a failed GET report is never stored through
     * saveEventLog.
     */
    public synchronized HttpResponse requestGet(String url, String eventId, String bid, HashMap<String, String> params) {
        LogUtil.debug("big_data_sdk", "####################  requestGet  Url:" + url + "   参数：" + params);
        if (isHttpsUrl(url)) {
            return httpsGet(url, params);
        } else {
            return httpGet(url, params);
        }
    }

    private synchronized HttpResponse httpGet(String url, HashMap<String, String> params) {
        HttpResponse response = new HttpResponse();
        InputStream inStream = null;
        String json = "";
        int httpStatus = 0;
        HttpURLConnection http = null;
        try {
            String uAgent = AppInfoUtil.getUserAgent();
            // The query always starts with the fixed _support pair, so appendParam takes its
            // existing-query path for every parameter after it, and a parameter named _support
            // would replace that value.
            String strUrl = url + "?_support=10100001";
            // Keys and values are percent-encoded by encodeParams before they are placed in the
            // URL.
            strUrl = appendParams(strUrl, encodeParams(params));
            LogUtil.debug("big_data_sdk", "####################  initGetHttp  Url:" + strUrl + "   encodeMap:" + encodeParams(params));

            http = (HttpURLConnection) new URL(strUrl).openConnection();
            http.setConnectTimeout(connectTimeout);
            http.setReadTimeout(readTimeout);
            http.setDoOutput(false);
            http.setUseCaches(true);
            http.setRequestMethod("GET");
            http.addRequestProperty("Connection", "Keep-Alive");
            http.addRequestProperty("User-Agent", uAgent);
            http.connect();
            // getResponseCode sends the request and reads the status; if anything before or during
            // it throws, httpStatus stays 0.
            httpStatus = http.getResponseCode();
            LogUtil.debug("big_data_sdk", "####################  initGetHttp   Url:" + url + "   httpStatus:" + httpStatus);
            // Only 200 reads the body; other 2xx and 3xx codes, e.g. 204 or 302, are neither read
            // nor logged as failures, yet still end up as resultCode -1 below.
            if (httpStatus == 200) {
                inStream = http.getInputStream();
                json = ParamParser.readString(inStream);
                LogUtil.debug("big_data_sdk", "####################  上报成功  initGetHttp  Url:" + url + "   参数：" + strUrl);
            } else if (isFailureStatus(httpStatus)) {
                LogUtil.debug("big_data_sdk", "####################  上报失败  initGetHttp  httpStatus: " + httpStatus + "  Url:" + url + "   参数：" + strUrl);
            }
        } catch (Exception e) {
            Log.e("big_data_sdk", e.toString());
            response.resultCode = -1;
            response.message = e.getMessage();
            LogUtil.debug("big_data_sdk", "################  initGetHttp  catch  url： " + url + "  method: " + "GET" + "   e.toString(): " + e.toString());
            e.printStackTrace();
        } finally {
            // disconnect runs on success and on exception alike, after the status and body have
            // been read.
            if (http != null) {
                http.disconnect();
            }
        }
        // Folds the outcome into the response: 200 gives resultCode 0, anything else gives
        // resultCode -1 with the status seen, which is 0 when no response arrived.
        if (httpStatus == 200) {
            response.resultCode = 0;
            response.statusCode = httpStatus;
            if (!StringUtil.isEmpty(json)) {
                // An empty body leaves data at the HttpResponse default.
                response.data = json;
            }
            response.message = "请求成功";
        } else {
            response.resultCode = -1;
            response.statusCode = httpStatus;
            response.message = "请求失败";
            response.data = json;
        }
        return response;
    }

    public synchronized HttpResponse requestPost(String url, String eventId, String bid, HashMap<String, String> params) {
        if (isHttpsUrl(url)) {
            return httpsPost(url, eventId, bid, params);
        } else {
            return httpPost(url, eventId, bid, params);
        }
    }

    private synchronized HttpResponse httpPost(String url, String eventId, String bid, HashMap<String, String> params) {
        HttpResponse response = new HttpResponse();
        InputStream inStream = null;
        String json = "";
        int httpStatus = 0;
        HttpURLConnection http = null;
        try {
            // Every value in params is a String, so the JSON body holds each one as a JSON string
            // and nested data arrives escaped; formatBody undoes that for selected events.
            JSONObject jsonObject = new JSONObject(params);
            String uAgent = AppInfoUtil.getUserAgent();
            String body = jsonObject.toString();
            body = formatBody(eventId, body);
            // Encoding to bytes first gives the exact length for fixed-length streaming; for
            // example '上' is one char but three UTF-8 bytes.
            byte[] entity = body.getBytes("UTF-8");
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(connectTimeout);
            http.setReadTimeout(readTimeout);
            http.setUseCaches(false);
            http.setDoOutput(true);
            http.setDoInput(true);
            http.setRequestMethod("POST");
            // 按body的真实字节数设置长度
            http.setFixedLengthStreamingMode(entity.length);
            http.setRequestProperty("Content-Type", "application/json");
            http.addRequestProperty("User-Agent", uAgent);
            http.connect();
            // The body is written only after connect and closed before getResponseCode, which
            // completes the request and waits for the reply.
            DataOutputStream os = new DataOutputStream(http.getOutputStream());
            os.write(entity);
            os.flush();
            os.close();
            httpStatus = http.getResponseCode();
            // Same status rules as httpGet, except that failures can also be stored.
            if (httpStatus == 200) {
                inStream = http.getInputStream();
                json = ParamParser.readString(inStream);
                LogUtil.debug("big_data_sdk", "####################  上报成功  initPostHttp  Url:" + url + "   参数：" + body);
            } else if (isFailureStatus(httpStatus)) {
                LogUtil.debug("big_data_sdk", "####################  上报失败  initPostHttp  httpStatus: " + httpStatus + "   Url:" + url + "   参数：" + body);
                // For a status below 200 or of 400 and above, the sent body is stored through
                // saveEventLog, except for the two event types excluded here, which are only
                // logged.
                if (!(EventContants.EventType.EVENT_APPLS.getEventId().equals(eventId) || EventContants.EventType.EVENT_PHONEWIFI.getEventId().equals(eventId))) {
                    saveEventLog(url, "POST", eventId, bid, body, httpStatus, null);
                }
            }
        } catch (Exception e) {
            // An exception leaves httpStatus at 0, so the failure branch below applies and nothing
            // is stored through saveEventLog.
            LogUtil.debug("big_data_sdk", "####################  initPostHttp  catch: " + e.toString());
            response.resultCode = -1;
            response.message = e.getMessage();
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        if (httpStatus == 200) {
            response.resultCode = 0;
            response.statusCode = httpStatus;
            if (!StringUtil.isEmpty(json)) {
                response.data = json;
            }
            response.message = "请求成功";
        } else {
            response.resultCode = -1;
            response.statusCode = httpStatus;
            response.message = "请求失败";
            response.data = json;
        }
        return response;
    }

    private synchronized HttpResponse httpsPost(String url, String eventId, String bid, HashMap<String, String> params) {
        HttpResponse response = new HttpResponse();
        InputStream inStream = null;
        String json = "";
        int httpStatus = 0;
        HttpsURLConnection https = null;
        try {
            // Adds _support to the caller's own map, so the caller sees the extra key afterwards
            // and it becomes part of the JSON body.
            params.put("_support", "10100001");
            JSONObject jsonObject = new JSONObject(params);
            String uAgent = AppInfoUtil.getUserAgent();
            String body = jsonObject.toString();
            body = formatBody(eventId, body);
            byte[] entity = body.getBytes("UTF-8");
            https = (HttpsURLConnection) new URL(url).openConnection();
            // Each HTTPS connection gets a DomainHostnameVerifier, so the connection succeeds only
            // for host names that class accepts.
            https.setHostnameVerifier(new DomainHostnameVerifier());
            // 25-second timeouts here, independent of connectTimeout and readTimeout.
            https.setConnectTimeout(25 * 1000);
            https.setReadTimeout(25 * 1000);
            https.setUseCaches(false);
            https.setDoOutput(true);
            https.setDoInput(true);
            https.setRequestMethod("POST");
            // 按body的真实字节数设置长度
            https.setFixedLengthStreamingMode(entity.length);
            https.setRequestProperty("Content-Type", "application/json");
            https.addRequestProperty("User-Agent", uAgent);
            https.connect();
            DataOutputStream os = new DataOutputStream(https.getOutputStream());
            os.write(entity);
            os.flush();
            os.close();
            httpStatus = https.getResponseCode();
            if (httpStatus == 200) {
                inStream = https.getInputStream();
                json = ParamParser.readString(inStream);
                LogUtil.debug("big_data_sdk", "####################  上报成功  initPostHttps  Url:" + url + "   参数：" + body);
            } else if (isFailureStatus(httpStatus)) {
                LogUtil.debug("big_data_sdk", "####################  上报失败  initPostHttps  httpStatus: " + httpStatus + "   Url:" + url + "   参数：" + body);
                if (!(EventContants.EventType.EVENT_APPLS.getEventId().equals(eventId) || EventContants.EventType.EVENT_PHONEWIFI.getEventId().equals(eventId))) {
                    saveEventLog(url, "POST", eventId, bid, body, httpStatus, null);
                }
            }
        } catch (Exception e) {
            LogUtil.debug("big_data_sdk", "####################  initPostHttps  catch: " + e.toString());
            response.resultCode = -1;
            response.message = e.getMessage();
        } finally {
            if (https != null) {
                https.disconnect();
            }
        }
        if (httpStatus == 200) {
            response.resultCode = 0;
            response.statusCode = httpStatus;
            if (!StringUtil.isEmpty(json)) {
                response.data = json;
            }
            response.message = "请求成功";
        } else {
            response.resultCode = -1;
            response.statusCode = httpStatus;
            response.message = "请求失败";
            response.data = json;
        }
        return response;
    }

    /**
     * Sends a body the caller has already serialized: no User-Agent, no _support and no formatBody
     * rewrite. It always works through HttpURLConnection, so an https URL still goes through that
     * superclass with the default hostname verification instead of DomainHostnameVerifier.
     */
    public synchronized HttpResponse postBody(String url, String eventId, String bid, String body) {
        HttpResponse response = new HttpResponse();
        InputStream inStream = null;
        String json = "";
        int httpStatus = 0;
        HttpURLConnection http = null;
        try {
            byte[] entity = body.getBytes("UTF-8");
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(connectTimeout);
            http.setReadTimeout(readTimeout);
            http.setUseCaches(false);
            http.setDoOutput(true);
            http.setDoInput(true);
            http.setRequestMethod("POST");
            // 按body的真实字节数设置长度
            http.setFixedLengthStreamingMode(entity.length);
            http.setRequestProperty("Content-Type", "application/json");
            http.connect();
            DataOutputStream os = new DataOutputStream(http.getOutputStream());
            os.write(entity);
            os.flush();
            os.close();
            // Same status rules as httpPost: 200 reads the body, and statuses outside 200..399 are
            // stored unless the event is one of the two excluded types.
            httpStatus = http.getResponseCode();
            if (httpStatus == 200) {
                inStream = http.getInputStream();
                json = ParamParser.readString(inStream);
                LogUtil.debug("big_data_sdk", "####################  上报成功    Url:" + url + "   参数：" + body);
            } else if (isFailureStatus(httpStatus)) {
                LogUtil.debug("big_data_sdk", "####################  上报失败  httpStatus: " + httpStatus + "   Url:" + url + "   参数：" +  body);
                if (!(EventContants.EventType.EVENT_APPLS.getEventId().equals(eventId) || EventContants.EventType.EVENT_PHONEWIFI.getEventId().equals(eventId))) {
                    saveEventLog(url, "POST", eventId, bid, body, httpStatus, null);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            response.resultCode = -1;
            response.message = e.getMessage();
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        if (httpStatus == 200) {
            response.resultCode = 0;
            response.statusCode = httpStatus;
            if (!StringUtil.isEmpty(json)) {
                response.data = json;
            }
            response.message = "请求成功";
        } else {
            response.resultCode = -1;
            response.statusCode = httpStatus;
            response.message = "请求失败";
            response.data = json;
        }
        return response;
    }

    /**
     * Stores a failed request in the DbTables.TABLE_EVENT table through EventStore, but only when
     * DeviceInfo.getAvailableSize() exceeds 100; otherwise the event is dropped without a log.
     */
    private void saveEventLog(String url, String method, String eventId, String bid, String body, int httpStatus, HashMap<String, String> headMap) {
        EventBean eventBean;
        if (DeviceInfo.getAvailableSize() > 100) {
            eventBean = new EventBean();
            eventBean.create_time = TimeUtils.formatDate(System.currentTimeMillis());
            eventBean.eventId = eventId;
            eventBean.bid = bid;
            eventBean.url = url;
            eventBean.method = method;
            // Every caller in this class passes "POST" and a null headMap, so params holds the
            // sent body; the GET branch would serialize headMap instead.
            if (method.equals("GET")) {
                JSONObject object = new JSONObject(headMap);
                eventBean.params = object.toString();
            } else {
                eventBean.params = body;
            }
            eventBean.status = httpStatus;
            EventStore.saveEvent(appContext, eventBean, DbTables.TABLE_EVENT);
        }
    }

    private boolean isFailureStatus(int httpStatus) {
        // True for anything outside 200..399: e.g. 0, 199, 404 and 500 are failures, 204 and 302
        // are not.
        return !(httpStatus >= 200 && httpStatus < 400);
    }

    /**
     * Returns a new map with both keys and values percent-encoded by Uri.encode, e.g. "a b&c"
     * becomes "a%20b%26c"; null values stay null, and a null or empty input yields an empty map.
     * If an exception occurs, the loop stops and the entries encoded so far are returned.
     */
    private synchronized Map<String, String> encodeParams(Map<String, String> params) {
        Map<String, String> map = new HashMap<String, String>();
        String key = null;

        String value = null;
        try {
            if (params != null && !params.isEmpty()) {
                Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    key = entry.getKey();
                    value = entry.getValue();
                    key = Uri.encode(key);
                    value = null != value ? Uri.encode(value) : null;
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
            LogUtil.debug("big_data_sdk", "####################  encodeMap()   e.toString():" + e.toString());
        }
        return map;
    }


    //在url链接上新增参数
    public synchronized String appendParams(String url, @Nullable Map<String, String> params) {
        // Applies appendParam once per entry, in the map's iteration order, feeding each result
        // into the next call; a null or empty map returns url unchanged. If any call throws, the
        // URL built so far is returned.
        try {
            if (params != null && !params.isEmpty()) {
                String key = null;
                String value = null;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    key = entry.getKey();
                    value = entry.getValue();
                    url = appendParam(url, key, value);
                }
            }
        } catch (Exception e) {
            LogUtil.debug("big_data_sdk", "####################  addParams()   e.toString():" + e.toString());
        }
        return url;
    }

    /**
     * 追加、更新参数
     *
     * @param orgUrl 要设置参数的URL
     * @return 设置后返回的结果
     */
    public synchronized String appendParam(String orgUrl, String key, String value) {
        if (TextUtils.isEmpty(orgUrl))//空串检测
            return orgUrl;
        String[] fragmentOut = new String[1];// 解析：排除url#xxxx后的部分
        orgUrl = splitFragment(orgUrl, fragmentOut);
        // Appending '=' makes the search match whole keys, so key "a" does not match "&ab=1".
        key += '=';// 生成检索key
        int qmIndex = orgUrl.indexOf('?'); //判断是否有问号
        if (qmIndex < 0)
            return buildQueryUrl(orgUrl, key, value) + fragmentOut[0];
        // The '&' form is tried first and the '?' form only if it fails; both searches start at
        // the question mark, so text before the query is never matched.
        int keyIndex = orgUrl.indexOf('&' + key, qmIndex);
        //检测&key形式是否存在
        if (keyIndex == -1)//检测?key形式是否存在
            keyIndex = orgUrl.indexOf('?' + key, qmIndex);
        if (keyIndex != -1)//1.key已存在在orgUrl中,则把原有的key对应的value替换成新的value
            return replaceQueryValue(orgUrl, value, keyIndex + 1 + key.length()) + fragmentOut[0];
        else {//2. url?params&mykey=value或url?params形式
            return appendQueryParam(orgUrl, key, value) + fragmentOut[0];
        }
    }

    /**
     * Callers reattach fragmentOut[0] after editing the query, so a parameter is inserted before
     * the fragment rather than after it.
     */
    @NonNull
    private static String splitFragment(@NonNull String orgUrl, @Nullable String[] fragmentOut) {
        // Only the first '#' splits. fragmentOut[0] gets the '#' and everything after it, or "" when
        // there is none.
        int fragIndex = orgUrl.indexOf('#');
        if (fragIndex < 0) {// 无#则直接返回原URL
            if (fragmentOut != null)
                fragmentOut[0] = "";
            return orgUrl;
        }
        if (fragmentOut != null)
            fragmentOut[0] = orgUrl.substring(fragIndex); // #xxxx
        return orgUrl.substring(0, fragIndex);
    }

    //例 url mykey= value => url?mykey=value
    @NonNull
    private synchronized static String buildQueryUrl(String orgUrl, String key, String value) {
        // Used only when orgUrl has no '?', so the new pair starts the query.
        return orgUrl + '?' + key + value;
    }

    //替换keyIndex处到下一个'&'(或结尾)之间的值
    private synchronized static String replaceQueryValue(@NonNull String orgUrl, String value, int keyIndex) {
        // keyIndex points just past '=', so only the value is replaced; e.g. "?a=2&b=1" with value
        // "3" becomes "?a=3&b=1", and a value at the end of the URL runs to its length.
        int next = orgUrl.indexOf('&', keyIndex);
        if (next == -1)
            next = orgUrl.length();
        StringBuilder sb = new StringBuilder(orgUrl);
        sb.replace(keyIndex, next, value);
        return sb.toString();
    }

    //URL中的问号后面 参数可能为空 也可能有其他参数，就像ids=xx&
    private synchronized static String appendQueryParam(@NonNull String orgUrl, String key, String value) {
        // Adds a separator only when needed: "p?x=1" gets "&", while "p?" or "p?x=1&" take the
        // pair directly, avoiding "?&" or "&&".
        StringBuilder sb = new StringBuilder(orgUrl);
        //例：url?params& 或 url?params
        if (!(orgUrl.endsWith("&") || orgUrl.endsWith("?")))
            sb.append('&');
        sb.append(key).append(value);
        return sb.toString();
    }

    /**
     * For the three listed event ids, removes every backslash and the quotes around bracketed
     * values, so list values serialized as strings become JSON arrays; e.g. {"l":"[{\"a\":1}]"}
     * becomes {"l":[{"a":1}]}. Other events pass through unchanged. A null eventId throws
     * NullPointerException, which in the POST paths lands in their catch block.
     */
    private String formatBody(String eventId, String body) {
        if (eventId.equals(EventContants.EventType.EVENT_APPLS.getEventId()) ||
                eventId.equals(EventContants.EventType.EVENT_PHONEWIFI.getEventId()) ||
                eventId.equals(EventContants.EventType.EVENT_OFLHB.getEventId())) {

            body = body.replace("\\", "")
                    .replace("\"[", "[").replace("]\"", "]");
        }
        return body;
    }

    /**
     * Mirrors httpGet over HttpsURLConnection with DomainHostnameVerifier and 25-second timeouts;
     * like httpGet it never stores failed reports.
     */
    private synchronized HttpResponse httpsGet(String url, HashMap<String, String> params) {
        HttpResponse response = new HttpResponse();
        InputStream inStream = null;
        String json = "";
        int httpStatus = 0;
        HttpsURLConnection https = null;
        try {
            String uAgent = AppInfoUtil.getUserAgent();
            String strUrl = url + "?_support=10100001";
            strUrl = appendParams(strUrl, encodeParams(params));
            LogUtil.debug("big_data_sdk", "####################  initGetHttps  Url:" + strUrl + "   encodeMap:" + encodeParams(params));

            https = (HttpsURLConnection) new URL(strUrl).openConnection();
            https.setHostnameVerifier(new DomainHostnameVerifier());
            https.setConnectTimeout(25 * 1000);
            https.setReadTimeout(25 * 1000);
            https.setDoOutput(false);
            https.setUseCaches(true);
            https.setRequestMethod("GET");
            https.addRequestProperty("Connection", "Keep-Alive");
            https.addRequestProperty("User-Agent", uAgent);
            https.connect();
            // If the handshake or host name check fails, this throws and httpStatus stays 0.
            httpStatus = https.getResponseCode();
            LogUtil.debug("big_data_sdk", "####################  initGetHttps   Url:" + url + "   httpStatus:" + httpStatus);
            if (httpStatus == 200) {
                inStream = https.getInputStream();
                json = ParamParser.readString(inStream);
                LogUtil.debug("big_data_sdk", "####################  上报成功  initGetHttps  Url:" + url + "   参数：" + strUrl);
            } else if (isFailureStatus(httpStatus)) {
                LogUtil.debug("big_data_sdk", "####################  上报失败  initGetHttps  httpStatus: " + httpStatus + "  Url:" + url + "   参数：" + strUrl);

            }
        } catch (Exception e) {
            Log.e("big_data_sdk", e.toString());
            response.resultCode = -1;
            response.message = e.getMessage();
            LogUtil.debug("big_data_sdk", "################  initGetHttps  catch  url： " + url + "  method: " + "GET" + "   e.toString(): " + e.toString());
            e.printStackTrace();
        } finally {
            if (https != null) {
                https.disconnect();
            }
        }

        if (httpStatus == 200) {
            response.resultCode = 0;
            response.statusCode = httpStatus;
            if (!StringUtil.isEmpty(json)) {
                response.data = json;
            }
            response.message = "请求成功";
        } else {
            response.resultCode = -1;
            response.statusCode = httpStatus;
            response.message = "请求失败";
            response.data = json;
        }
        return response;
    }

    private static boolean isHttpsUrl(String url) {
        return url.startsWith("https");
    }

    // 只接受mgtv/hunantv域名，并做标准的主机名校验
    private static class DomainHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Rejects null or empty host names and any host containing neither fixed substring; a
            // host that contains one must still pass the platform's default verifier against the
            // session.
            if (!TextUtils.isEmpty(hostname) && (hostname.contains("mgtv") || hostname.contains("hunantv")))
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            else
                return false;
        }
    }
}
