/*
 * Sends JSON requests to a server whose base address is read from a system property each time, and
 * returns the raw reply text. Both public calls share one private post that does the connection,
 * the status check and the body read, and always disconnects at the end.
 */
package com.qn.device.utils;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the vendor's config and registration server: an HTTP POST of a JSON body to the base
 * URL in the system property "qn.sdk.server" (no server is built in). Each returns the reply's body
 * as sent, still encrypted; a missing setting or an answer other than 200 throws.
 */
public class RegisterParamBuilder {
    public static final String SERVER_PROPERTY = "qn.sdk.server";
    private static final String TAG = "RegisterParamBuilder";

    /**
     * The current config file for an appId.
     */
    public static String buildRequest(String appId) throws IOException, JSONException {
        // The body is {"app_id": appId}, posted to "/sdk/config".
        return post("/sdk/config", new JSONObject().put("app_id", appId));
    }

    /**
     * Registers a WiFi scale under the app.
     */
    public static String requestRegister(String appId, String mac, String modelId) throws IOException, JSONException {
        // The mac and model id are sent as given, with no format check here.
        return post("/sdk/device/register", new JSONObject().put("app_id", appId).put("mac", mac).put("model_id", modelId));
    }

    private static String post(String path, JSONObject body) throws IOException {
        // The property is read on every request, so changing it at run time takes effect on the
        // next call.
        String base = System.getProperty(SERVER_PROPERTY);
        // Null or empty stops the request before any connection is opened.
        if (TextUtils.isEmpty(base)) {
            throw new IOException("no server set in " + SERVER_PROPERTY);
        }
        QNLogUtils.logAndWrite(TAG, "请求:" + path);
        // The path is appended to the base as-is, so a base ending in "/" gives a doubled slash.
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            conn.setRequestMethod("POST");
            // 10 s each to connect and to read; running out throws SocketTimeoutException, which
            // is an IOException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Needed for the connection to accept a request body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream ends the body before the response code is requested.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, throws with the code and
            // message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + code + " " + conn.getResponseMessage());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
                return reply.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every exception alike.
            conn.disconnect();
        }
    }
}
