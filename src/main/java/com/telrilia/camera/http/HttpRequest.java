package com.telrilia.camera.http;

import android.text.TextUtils;

import com.telrilia.camera.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the maker's server. The server's base address is the system property
 * camera.server.url; unset or unreachable counts as no network (code 15). Values are sent
 * form-encoded by POST, and the server answers JSON {code, msg, info1, info2, result}, code 0
 * meaning success. Each call runs on the caller's thread.
 */
public class HttpRequest {
    public static final String SERVER_URL_PROPERTY = "camera.server.url";
    public static final int ERROR_NO_NETWORK = 15;

    public interface RequestIFace {
        void onSuccess(int code, String msg, String info1, String info2, int result);

        void onFail(int errorCode, String error);
    }

    public static void getADASCode(HashMap<String, String> params, RequestIFace callback) {
        request("/adas/code", params, callback);
    }

    /**
     * The device report. The callback may be null: the reply is then only logged.
     */
    public static void requestSanction(HashMap params, RequestIFace callback) {
        request("/device/report", params, callback);
    }

    /**
     * Asks whether the server holds a newer file of a kind (params type and version_code). The
     * answer is the server's JSON; an IOException means no network.
     */
    public static JSONObject checkUpgrade(HashMap<String, String> params) throws IOException {
        return post("/upgrade/check", params);
    }

    private static void request(String path, HashMap params, RequestIFace callback) {
        JSONObject answer;
        try {
            answer = post(path, params);
        } catch (IOException e) {
            LogUtils.e("http " + path + " " + e);
            if (callback != null) {
                callback.onFail(ERROR_NO_NETWORK, "no network: " + e.getMessage());
            }
            return;
        }
        LogUtils.d("http " + path + " " + answer);
        if (callback == null) {
            return;
        }
        int code = answer.optInt("code", -1);
        if (code == 0) {
            callback.onSuccess(code, answer.optString("msg"), answer.optString("info1"),
                    answer.optString("info2"), answer.optInt("result"));
        } else {
            callback.onFail(code, answer.optString("msg"));
        }
    }

    /**
     * Posts the values and returns the server's answer. An HTTP error or an unreadable answer
     * becomes {code: status or -1, msg}; only a missing or unreachable server throws.
     */
    private static JSONObject post(String path, Map<?, ?> params) throws IOException {
        String base = System.getProperty(SERVER_URL_PROPERTY);
        if (TextUtils.isEmpty(base)) {
            throw new IOException("no server address (" + SERVER_URL_PROPERTY + ")");
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<?, ?> e : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(20 * 1000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try {
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return error(status, "HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                text.write(buffer, 0, n);
            }
            in.close();
            try {
                return new JSONObject(text.toString("UTF-8"));
            } catch (JSONException e) {
                return error(-1, "bad answer: " + e.getMessage());
            }
        } finally {
            conn.disconnect();
        }
    }

    private static JSONObject error(int code, String msg) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("code", code);
        map.put("msg", msg);
        return new JSONObject(map);
    }
}
