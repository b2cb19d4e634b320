/*
 * Makes one blocking HttpURLConnection round trip and packs the result into an HttpResponse: the
 * status code, the body as UTF-8 text, and, when the body parses as a JSON object, that object
 * with its code, message and no_retry fields. HTTP error statuses come back as responses, while
 * I/O failures become ApiException. The connection is disconnected on every path. Config uses the
 * GET form and checks statusCode and json itself.
 */
package com.cyvenor.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request to the back end and reads its answer.
 */
public class HttpClient {

    /**
     * Thirty seconds, used separately as the connect and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_NO_RETRY = "no_retry";

    /**
     * The answer. resultCode, message and noRetry come from the "code", "message" and "no_retry"
     * of a JSON answer; resultCode is "" when there is none.
     */
    public static class HttpResponse {
        public int statusCode;
        public String resultCode = "";
        public String message;
        public boolean noRetry;
        public String body;
        public JSONObject json;
    }

    public HttpResponse request(String url, String contentType) throws ApiException {
        return request(url, null, contentType, "GET");
    }

    public HttpResponse request(String url, String body, String contentType, String method) throws ApiException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", contentType);
            // Only a non-null body switches the connection to output; it is written as UTF-8
            // before the status is read.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            HttpResponse response = new HttpResponse();
            response.statusCode = connection.getResponseCode();
            // Statuses of 400 and above keep their body in the error stream, which may be null;
            // then body is "".
            InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.body = in == null ? "" : read(in);
            try {
                // A body that is not a JSON object, such as "" or an HTML error page, throws here
                // and leaves json null, resultCode "", message null and noRetry false.
                response.json = new JSONObject(response.body);
                response.resultCode = response.json.optString(KEY_CODE, "");
                response.message = response.json.optString(KEY_MESSAGE, null);
                response.noRetry = response.json.optBoolean(KEY_NO_RETRY, false);
            } catch (JSONException e) {
                response.json = null;
            }
            return response;
        } catch (IOException e) {
            // Only I/O failures are wrapped; the message carries the method and URL.
            throw new ApiException(method + " " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
