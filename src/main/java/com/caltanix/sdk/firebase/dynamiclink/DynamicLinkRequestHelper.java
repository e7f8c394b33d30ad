/*
 * Sends a form-encoded POST on a new thread and turns the reply body into a JSONObject. request
 * starts the thread and post does the blocking HTTP work. The outcome is posted to a Handler on
 * the main looper, so the listener always runs on the main thread. Any failure, from encoding
 * through a non-200 status to an unparsable body, reaches onError as DynamicLinkBuildFail carrying
 * the exception text.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.CGError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts a form to the short-link server off the main thread and hands the reply's JSON object,
 * or the failure, back on the main thread.
 */
public class DynamicLinkRequestHelper {
    /**
     * Applies separately to connecting and to each read, so a slow reply can take longer than 15
     * seconds in total.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface OnRequestListener {
        void onSuccess(JSONObject data);

        void onError(CGError error);
    }

    public static void request(final String url, final Map<String, String> params, final OnRequestListener listener) {
        // Created on the calling thread before the worker starts; Looper.getMainLooper works from
        // any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A body that is not a JSON object, such as a bare array or an HTML page,
                    // throws here and goes to onError.
                    final JSONObject data = new JSONObject(post(url, params));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(data);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CGError error = CGError.DynamicLinkBuildFail;
                            // e.toString() gives the class and message, e.g. "java.lang.Exception:
                            // HTTP 404" for a non-200 reply.
                            error.setExtra(e.toString());
                            listener.onError(error);
                        }
                    });
                }
            }
        }).start();
    }

    private static String post(String url, Map<String, String> params) throws Exception {
        // A null value is sent as an empty one.
        StringBuilder form = new StringBuilder();
        // Entries follow the map's iteration order; a null map throws here and ends up in onError.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // URLEncoder uses form encoding, so {"a": "x y", "b": null} becomes "a=x+y&b=".
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
            if (param.getValue() != null) {
                form.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // Any status other than 200, even another 2xx such as 201, is treated as failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The whole body is read into memory and decoded as UTF-8, whatever charset the reply
            // declares.
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every throw.
            connection.disconnect();
        }
    }
}
