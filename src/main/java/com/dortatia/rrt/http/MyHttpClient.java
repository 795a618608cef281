/*
 * Wraps one shared AsyncHttpClient in static GET and POST helpers, and each helper runs the same
 * sequence. It checks that the device is connected and then that the network is available. It then
 * stamps the shared client with the user agent, a bearer token read from the application's
 * "access_token" preference, and disabled URL encoding. Finally it queues the request with the
 * caller's response handler. If either check fails, the helper shows a toast and sends nothing.
 * Only getForException also throws. Settings applied to the static client persist for every later
 * request.
 */
package com.dortatia.rrt.http;

import android.content.Context;

import com.basecore.util.core.Utils;
import com.basecore.util.netstate.NetWorkUtil;
import com.basecore.widget.CustomToast;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortatia.rrt.application.MyApplication;
import com.dortatia.rrt.utils.LogUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MyHttpClient {

    /**
     * Created once and used by every helper, so headers and settings set in one call remain on the
     * client for all later calls.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The connection check comes first and the availability check second, and each has its own
     * toast. On failure the handler is never called, so a caller waiting only on the handler gets
     * no callback at all.
     */
    public static void get(final Context con, String url, AsyncHttpResponseHandler responseHandler) {
        if (NetWorkUtil.isNetworkConnected(con)) {
            if (NetWorkUtil.isNetworkAvailable(con)) {
                // URL encoding is off, so the url must already be encoded by the caller.
                client.setURLEncodingEnabled(false);
                client.setUserAgent(Utils.getUserAgent(con));
                // The token is read fresh from preferences on each request, so a token saved after
                // login is used by the next call.
                client.addHeader("authorization", "Bearer "
                        + ((MyApplication) con.getApplicationContext()).getPreferenceConfig().getString("access_token", ""));
                client.get(con, url, responseHandler);
            } else {
                CustomToast.showToast(con, "当前网络不可用");
            }
        } else {
            CustomToast.showToast(con, "请检查网络连接");
        }
    }


    /**
     * Same steps as the simple get, but a failed check throws an Exception whose message equals
     * the toast text, so the caller can react in code instead of waiting on a handler that never
     * fires.
     */
    public static void getForException(Context con, String url, AsyncHttpResponseHandler responseHandler) throws Exception {
        if (!NetWorkUtil.isNetworkConnected(con)) {
            CustomToast.showToast(con, "请检查网络连接");
            throw new Exception("请检查网络连接");
        }
        if (!NetWorkUtil.isNetworkAvailable(con)) {
            CustomToast.showToast(con, "当前网络不可用");
            throw new Exception("当前网络不可用");
        }
        client.setURLEncodingEnabled(false);
        client.setUserAgent(Utils.getUserAgent(con));
        client.addHeader("authorization", "Bearer "
                + ((MyApplication) con.getApplicationContext()).getPreferenceConfig().getString("access_token", ""));
        client.get(con, url, responseHandler);
    }

    /**
     * Query parameters travel in params and the library adds them to the URL. The settings order
     * differs from the other helpers, but all are applied before the request is queued.
     */
    public static void get(final Context con, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (NetWorkUtil.isNetworkConnected(con)) {
            if (NetWorkUtil.isNetworkAvailable(con)) {
                client.setUserAgent(Utils.getUserAgent(con));
                client.addHeader("authorization", "Bearer "
                        + ((MyApplication) con.getApplicationContext()).getPreferenceConfig().getString("access_token", ""));
                client.setURLEncodingEnabled(false);
                client.get(con, url, params, responseHandler);
            } else {
                CustomToast.showToast(con, "当前网络不可用");
            }
        } else {
            CustomToast.showToast(con, "请检查网络连接");
        }


    }

    /**
     * Sends params as the request body. The URL is logged after the request is only queued, so a
     * log line does not mean the request finished.
     */
    public static void post(final Context con, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (NetWorkUtil.isNetworkConnected(con)) {
            if (NetWorkUtil.isNetworkAvailable(con)) {
                client.addHeader("authorization", "Bearer "
                        + ((MyApplication) con.getApplicationContext()).getPreferenceConfig().getString("access_token", ""));
                client.setUserAgent(Utils.getUserAgent(con));
                client.setURLEncodingEnabled(false);
                client.post(con, url, params, responseHandler);
                LogUtil.getLogger().d(url);
            } else {
                CustomToast.showToast(con, "当前网络不可用");
            }
        } else {
            CustomToast.showToast(con, "请检查网络连接");
        }
    }

    /**
     * Same as the params post, plus a per-request header carrying registId. A null content type is
     * passed through to the library.
     */
    public static void post(final Context con, String url, RequestParams params, AsyncHttpResponseHandler responseHandler, String registId) {
        if (NetWorkUtil.isNetworkConnected(con)) {
            if (NetWorkUtil.isNetworkAvailable(con)) {
                client.addHeader("authorization", "Bearer "
                        + ((MyApplication) con.getApplicationContext()).getPreferenceConfig().getString("access_token", ""));
                client.setUserAgent(Utils.getUserAgent(con));
                client.setURLEncodingEnabled(false);
                // The registrationID header goes with this request only, not on the shared client.
                client.post(con, url, new Header[]{new BasicHeader("registrationID", registId)}, params, null,
                        responseHandler);
                LogUtil.getLogger().d(url);
            } else {
                CustomToast.showToast(con, "当前网络不可用");
            }
        } else {
            CustomToast.showToast(con, "请检查网络连接");
        }
    }

    /**
     * Sends a caller-built HttpEntity with the given content type in place of form params, for
     * bodies that params cannot express.
     */
    public static void post(final Context con, String url, HttpEntity entity, String ContentType, AsyncHttpResponseHandler responseHandler) {
        if (NetWorkUtil.isNetworkConnected(con)) {
            if (NetWorkUtil.isNetworkAvailable(con)) {
                client.addHeader("authorization", "Bearer "
                        + ((MyApplication) con.getApplicationContext()).getPreferenceConfig().getString("access_token", ""));
                client.setUserAgent(Utils.getUserAgent(con));
                client.setURLEncodingEnabled(false);
                client.post(con, url, entity, ContentType, responseHandler);
                LogUtil.getLogger().d(url);
            } else {
                CustomToast.showToast(con, "当前网络不可用");
            }
        } else {
            CustomToast.showToast(con, "请检查网络连接");
        }
    }

    /**
     * Runs exactly the steps of post(con, url, params, handler), including the URL log, under a
     * separate name.
     */
    public static void bindJPush(final Context con, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (NetWorkUtil.isNetworkConnected(con)) {
            if (NetWorkUtil.isNetworkAvailable(con)) {
                client.addHeader("authorization", "Bearer "
                        + ((MyApplication) con.getApplicationContext()).getPreferenceConfig().getString("access_token", ""));
                client.setUserAgent(Utils.getUserAgent(con));
                client.setURLEncodingEnabled(false);
                client.post(con, url, params, responseHandler);
                LogUtil.getLogger().d(url);
            } else {
                CustomToast.showToast(con, "当前网络不可用");
            }
        } else {
            CustomToast.showToast(con, "请检查网络连接");
        }
    }


}
