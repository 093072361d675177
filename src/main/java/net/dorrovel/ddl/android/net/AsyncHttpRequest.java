/*
 * A static wrapper over one shared AsyncHttpClient. Each Get and Post overload passes its URL,
 * optional params and handler straight to the client, which sends the request asynchronously and
 * reports the outcome through the handler. The optional Context tags a request so that
 * cancel(Context) can target it.
 */
package net.dorrovel.ddl.android.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 
 * 对AsyncHttpClient封装
 */
public class AsyncHttpRequest {

    /**
     * Because the client is static and shared, its settings and pending requests are common to
     * every caller in the process.
     */
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    public static void Get(String urlString, AsyncHttpResponseHandler res) {
        asyncHttpClient.get(urlString, res);
    }

    public static void Get(Context cxt, String urlString, AsyncHttpResponseHandler res) {
        asyncHttpClient.get(cxt, urlString, res);
    }

    public static void Get(String urlString, RequestParams params, AsyncHttpResponseHandler res) {
        asyncHttpClient.get(urlString, params, res);
    }

    public static void Get(Context cxt, String urlString, RequestParams params, AsyncHttpResponseHandler res) {
        asyncHttpClient.get(cxt, urlString, params, res);
    }

    public static void Post(String urlString, AsyncHttpResponseHandler res) {
        asyncHttpClient.post(urlString, res);
    }

    public static void Post(String urlString, RequestParams params, AsyncHttpResponseHandler res) {
        asyncHttpClient.post(urlString, params, res);
    }

    public static void Post(Context cxt, String urlString, RequestParams params, AsyncHttpResponseHandler res) {
        asyncHttpClient.post(cxt, urlString, params, res);
    }

    public static void cancel() {
        // Passing true lets requests that are already running be interrupted, not just queued
        // ones.
        asyncHttpClient.cancelAllRequests(true);
    }
    
    public static void cancel(Context context) {
        // Only requests started through a Context overload with this same context are cancelled.
        asyncHttpClient.cancelRequests(context, true);
    }
}
