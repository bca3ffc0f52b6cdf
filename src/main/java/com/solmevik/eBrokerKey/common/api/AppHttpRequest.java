/*
 * Builds each app request's URL and optional JSON body, runs it on a shared thread pool, and hands
 * the outcome back through an OnResultListener on the main thread. Three methods send a GET under
 * server_url. The others POST JSON. Some fill a request object in post with a head, a timestamp
 * and a fresh reference. The rest serialize one of the shared objects in AppContext's API info as
 * it stands. Each call returns the Future. If the worker is interrupted, as Future.cancel(true)
 * does, before it posts its result, no callback follows onStart, not even onFinish.
 */
package com.solmevik.eBrokerKey.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ebroker.struct.BaseField;
import com.ebroker.struct.ReqAckTokenField;
import com.ebroker.struct.ReqActivateField;
import com.ebroker.struct.ReqLoginField;
import com.google.gson.Gson;
import com.solmevik.eBrokerKey.AppContext;
import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.business.bean.UserBean;
import com.solmevik.eBrokerKey.business.util.CommonHandle;
import com.solmevik.eBrokerKey.common.util.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's requests. The gateway, the broker list and the client info live under the server_url
 * setting; a broker's web API takes the request object as JSON at the URL the gateway gave. Each
 * body is written when the call is made, so the shared request objects may be refilled at once.
 * A failure reports "status,message", with status 0 when no answer came.
 */
public class AppHttpRequest {
    /**
     * A cached pool starts a new thread whenever none is idle, so concurrent requests never queue
     * behind one another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static Future<?> getTokenGateway(OnResultListener listener, Context context, String brokerID) {
        // Encoding keeps characters such as a space or '&' in the broker ID from breaking the
        // query string.
        return request(listener, serverUrl(context) + "gateway?brokerID=" + encode(brokerID), null);
    }

    public static Future<?> getClientInfo(OnResultListener listener, Context context) {
        return request(listener, serverUrl(context) + "clientinfo", null);
    }

    public static Future<?> getXMLInfo(OnResultListener listener, Context context) {
        return request(listener, serverUrl(context) + "brokers.xml", null);
    }

    public static Future<?> getReqActivate(OnResultListener listener, Context context, String webApiURL, String brokerID, String activationCode) {
        // The shared activateInfo object is filled in place, so anything that reads it later sees
        // this broker, code and device token.
        ReqActivateField field = AppContext.getApiInfo().activateInfo;
        field.activationCode = activationCode;
        field.brokerID = brokerID;
        field.deviceToken = AppContext.getmDeviceToken();
        return post(listener, webApiURL, field, "acttoken");
    }

    public static Future<?> getReqAckToken(OnResultListener listener, Context context, UserBean userBean) {
        // Unlike activation, each ack builds a new object, so concurrent acks for different users
        // do not share fields.
        ReqAckTokenField field = new ReqAckTokenField();
        field.brokerID = userBean.getBrokerID();
        field.userCode = userBean.getUserCode();
        field.activationCode = userBean.getActivationCode();
        return post(listener, userBean.getWebAPIUrl(), field, "acktoken");
    }

    public static Future<?> getLoginRecords(OnResultListener listener, Context context, UserBean userBean) {
        ReqLoginField field = new ReqLoginField();
        field.brokerID = userBean.getBrokerID();
        field.userCode = userBean.getUserCode();
        field.encryptedSecurityKey = userBean.getSecurityKey();
        // The URL is looked up by user code through CommonHandle, not taken from the bean's own
        // web API URL.
        return post(listener, CommonHandle.getWebApiUrlInfo(userBean.getUserCode()), field, "loginrecords");
    }

    public static Future<?> getReqlogin(OnResultListener listener, Context context) {
        ReqLoginField field = AppContext.getApiInfo().reqLoginField;
        // No head, time or reference is set here: the login object is sent with whatever its
        // fields already hold.
        return request(listener, CommonHandle.getWebApiUrlInfo(field.userCode), new Gson().toJson(field));
    }

    public static Future<?> getReqDeleteKey(OnResultListener listener, Context context, String webApiURL) {
        // These five POST their shared object unchanged, so its fields must be filled before the
        // call, because serialization happens here on the calling thread.
        return request(listener, webApiURL, new Gson().toJson(AppContext.getApiInfo().deleteKeyInfo));
    }

    public static Future<?> getReqDenyLogin(OnResultListener listener, Context context, String webApiURL) {
        return request(listener, webApiURL, new Gson().toJson(AppContext.getApiInfo().denyLoginInfo));
    }

    public static Future<?> getReqVerifyToken(OnResultListener listener, Context context, String webApiURL) {
        return request(listener, webApiURL, new Gson().toJson(AppContext.getApiInfo().verifyInfo));
    }

    public static Future<?> getReqOTP(OnResultListener listener, Context context, String webApiURL) {
        return request(listener, webApiURL, new Gson().toJson(AppContext.getApiInfo().reqOTPInfo));
    }

    public static Future<?> getReqReactivate(OnResultListener listener, Context context, String webApiURL) {
        return request(listener, webApiURL, new Gson().toJson(AppContext.getApiInfo().reactivateInfo));
    }

    public static Future<?> getReqDeviceToken(OnResultListener listener, Context context, String webApiURL) {
        return request(listener, webApiURL, new Gson().toJson(AppContext.getApiInfo().deviceTokenInfo));
    }

    private static Future<?> post(OnResultListener listener, String url, BaseField field, String requestHead) {
        // This mutates the caller's object: the head names the request, the time is local
        // "yyyy-MM-dd HH:mm:ss", and a random UUID makes each reference unique.
        field.requestHead = requestHead;
        field.time = DateUtil.getCurDateTime();
        field.reference = UUID.randomUUID().toString();
        return request(listener, url, new Gson().toJson(field));
    }

    private static String serverUrl(Context context) {
        // Paths are appended with no separator, so the setting must end with '/'. For example,
        // "…/api/" + "clientinfo" works, but "…/api" would give "…/apiclientinfo".
        return context.getString(R.string.server_url);
    }

    private static String encode(String text) {
        try {
            // If encoding throws, the raw text goes into the URL unencoded.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Sends a GET, or a POST of the JSON body, on a worker thread and answers on the main thread.
     */
    private static Future<?> request(final OnResultListener listener, final String url, final String body) {
        // The handler is bound to the main looper whatever thread calls request, so the result
        // callbacks always run on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // onStart runs synchronously on the caller's thread before the task is submitted, so it is
        // on the main thread only when request is called from there.
        listener.onStart();
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                String text = null;
                String error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // A timeout (10 s to connect, 20 s per read) throws and is reported as
                    // "0,<message>".
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(20000);
                    // A null body means a plain GET. Enabling output makes HttpURLConnection send
                    // a POST.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    // getResponseCode sends the request and waits for the status line.
                    int status = conn.getResponseCode();
                    // For 4xx and 5xx the body is in the error stream, which can be null when the
                    // server sent none, hence the null guard in the loop.
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                    text = data.toString("UTF-8");
                    // Redirects that were not followed also count as failures. For example, a 404
                    // with an empty body gives "404,Not Found".
                    if (status >= 300) {
                        error = status + "," + (text.isEmpty() ? conn.getResponseMessage() : text);
                    }
                } catch (Exception e) {
                    // getMessage can be null, in which case the failure text is "0,null".
                    error = "0," + e.getMessage();
                }
                // Skipping the post after an interrupt keeps a closed screen from receiving
                // callbacks.
                if (Thread.currentThread().isInterrupted()) return;
                final String result = text;
                final String failure = error;
                // One posted runnable delivers either onSuccess or onFailure and then onFinish, in
                // that order.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            listener.onSuccess(result);
                        } else {
                            listener.onFailure(failure);
                        }
                        listener.onFinish();
                    }
                });
            }
        });
    }
}
