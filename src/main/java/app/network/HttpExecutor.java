/*
 * Sends one HTTP request per dispatch call on a new background thread through HttpURLConnection
 * and reports the result to an optional callback. For GET the JSON payload becomes the URL query
 * string; for POST, PUT and DELETE it is written as the UTF-8 request body. readResponse then
 * collects the body, a 200 status calls onSuccess with it, and any other status or exception calls
 * onFailure(null). The callback runs on the worker thread, and when the URL cannot be built no
 * thread starts and the callback is never called.
 */
package app.network;

import com.lorredex.push.Callback;
import com.lorredex.push.ChabokLogger;
import com.lorredex.push.PushDeviceUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so one instance can serve concurrent dispatches.
 */
public class HttpExecutor {

    /**
     * Returns right away; the outcome arrives only through the callback, or not at all when the
     * URL is malformed.
     */
    void dispatch(final HttpMethod method, final String payload, final HashMap<String, String> headers, final String url, final Callback callback) {
        String finalUrl = url;

        // The payload must be JSON object text. With url "base" and payload {"a":1,"b":"c d"} the
        // result is "base?a=1&b=c+d", pairs in the map's iteration order and each key and value
        // form-encoded by URLEncoder.
        if (method == HttpMethod.GET) {
            StringBuilder sb = new StringBuilder(url);
            try {
                int numItems = 0;
                for (Map.Entry<String, Object> entry : PushDeviceUtils.jsonObjectToMap(new JSONObject(payload)).entrySet()) {
                    sb.append((numItems == 0) ? "?" : "&")
                            .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append("=")
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    // The first pair gets "?" and each later one "&".
                    numItems = numItems + 1;
                }
                finalUrl = sb.toString();
            } catch (JSONException | UnsupportedEncodingException e) {
                // On bad JSON finalUrl keeps the bare url, so the GET still goes out without
                // parameters.
                e.printStackTrace();
            }
        }

        URL u = null;
        try {
            // A malformed URL is swallowed here and leaves u null.
            u = new URL(finalUrl);
        } catch (Throwable th) {

        }

        // A null headers map makes the header loop throw inside the worker, which ends in
        // onFailure(null).
        final URL finalUrl1 = u;

        // No thread and no callback when the URL failed to parse.
        if (finalUrl1 != null) {
            // A fresh thread per request, with no pool or limit on how many run at once.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A method value matched by none of these cases sends nothing and never calls
                    // back.
                    switch (method) {
                        case GET:
                            try {
                                // openConnection only prepares the request; the network is first
                                // touched when the output stream or the status is requested.
                                HttpURLConnection conn = (HttpURLConnection) finalUrl1.openConnection();
                                conn.setRequestMethod(HttpMethod.GET.value());
                                for (Map.Entry<String, String> entry : headers.entrySet()) {
                                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                                }
                                conn.setUseCaches(false);
                                // GET sends no body, so output stays off.
                                conn.setDoOutput(false);
                                // Both timeouts are in milliseconds, 60 seconds each; expiry
                                // throws and ends in onFailure(null).
                                conn.setConnectTimeout(60000);
                                conn.setReadTimeout(60000);

                                String res = readResponse(conn);

                                // The connection keeps the status that readResponse waited for.
                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    // If onSuccess throws, the catch below also calls
                                    // onFailure(null) on the same callback.
                                    if (callback != null)
                                        callback.onSuccess(res);

                                    ChabokLogger.debug("NZV.NZV.NZV", " Response ~~~> " + res);
                                } else {
                                    // The failure carries no detail; the status code is dropped
                                    // and the body only logged.
                                    if (callback != null)
                                        callback.onFailure(null);

                                    ChabokLogger.error("NZV.NZV.NZV", "Error  Response ~~~> " + res);
                                }
                            } catch (Throwable th) {
                                // Timeouts, connection errors, I/O errors and exceptions from the
                                // callback itself all arrive here.
                                if (callback != null)
                                    callback.onFailure(null);

                                ChabokLogger.error("Error Response ~~~> ", th.getMessage());
                            }
                            break;
                        case POST:
                            try {
                                HttpURLConnection conn = (HttpURLConnection) finalUrl1.openConnection();
                                conn.setRequestMethod(HttpMethod.POST.value());
                                for (Map.Entry<String, String> entry : headers.entrySet()) {
                                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                                }
                                conn.setUseCaches(false);
                                conn.setDoInput(true);
                                // Output on enables the body write below; headers must be set
                                // before getOutputStream connects.
                                conn.setDoOutput(true);
                                conn.setConnectTimeout(60000);
                                conn.setReadTimeout(60000);

                                // The body must be fully written and closed before readResponse
                                // asks for the status.
                                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                                // A null payload throws here and ends in onFailure(null).
                                wr.write(payload.getBytes("UTF-8"));
                                wr.flush();
                                wr.close();

                                String res = readResponse(conn);

                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    if (callback != null)
                                        callback.onSuccess(res);
                                    ChabokLogger.debug("NZV.NZV.NZV", " Response ~~~> " + res);
                                } else {
                                    if (callback != null)
                                        callback.onFailure(null);
                                    ChabokLogger.error("NZV.NZV.NZV", "Error  Response ~~~> " + res);
                                }
                            } catch (Throwable th) {
                                if (callback != null)
                                    callback.onFailure(null);

                                ChabokLogger.error("Error Response ~~~> ", th.getMessage());
                            }
                            break;
                        // Same steps as POST with only the request method changed.
                        case PUT:
                            try {
                                HttpURLConnection conn = (HttpURLConnection) finalUrl1.openConnection();
                                conn.setRequestMethod(HttpMethod.PUT.value());
                                for (Map.Entry<String, String> entry : headers.entrySet()) {
                                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                                }
                                conn.setUseCaches(false);
                                conn.setDoInput(true);
                                conn.setDoOutput(true);
                                conn.setConnectTimeout(60000);
                                conn.setReadTimeout(60000);

                                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                                wr.write(payload.getBytes("UTF-8"));
                                wr.flush();
                                wr.close();

                                String res = readResponse(conn);

                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    if (callback != null)
                                        callback.onSuccess(res);

                                    ChabokLogger.debug("NZV.NZV.NZV", "Response ~~~> " + res);
                                } else {
                                    if (callback != null)
                                        callback.onFailure(null);

                                    ChabokLogger.error("NZV.NZV.NZV", "Error Response ~~~> " + res);
                                }
                            } catch (Throwable th) {
                                if (callback != null)
                                    callback.onFailure(null);

                                ChabokLogger.error("Error Response ~~~> ", th.getMessage());
                            }
                            break;
                        // Unlike GET, DELETE also writes the payload as a request body.
                        case DELETE:
                            try {
                                HttpURLConnection conn = (HttpURLConnection) finalUrl1.openConnection();
                                conn.setRequestMethod(HttpMethod.DELETE.value());
                                for (Map.Entry<String, String> entry : headers.entrySet()) {
                                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                                }
                                conn.setUseCaches(false);
                                conn.setDoInput(true);
                                conn.setDoOutput(true);
                                conn.setConnectTimeout(60000);
                                conn.setReadTimeout(60000);

                                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                                wr.write(payload.getBytes("UTF-8"));
                                wr.flush();
                                wr.close();

                                String res = readResponse(conn);

                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    if (callback != null)
                                        callback.onSuccess(res);

                                    ChabokLogger.debug("NZV.NZV.NZV", "Response ~~~> " + res);
                                } else {
                                    if (callback != null)
                                        callback.onFailure(null);

                                    ChabokLogger.error("NZV.NZV.NZV", "Error Response ~~~> " + res);
                                }
                            } catch (Throwable th) {
                                if (callback != null)
                                    callback.onFailure(null);

                                ChabokLogger.error("Error Response ~~~> ", th.getMessage());
                            }
                            break;
                    }


                }
            });

            // Started at once; dispatch does not wait for it.
            t.start();
        }
    }

    /**
     * Returns the body with its line breaks dropped, so "{\n\"a\":1\n}" comes back as "{\"a\":1}".
     * The body is decoded with the platform default charset.
     */
    private String readResponse(HttpURLConnection conn) throws Exception {
        StringBuffer response = new StringBuffer();

        // handle response
        InputStream in;

        // Asking for the status sends the request if it has not been sent yet and blocks until the
        // status line arrives. Non-200 bodies come from the error stream, which can be null when
        // the server sent no body. The reader then throws, and the caller reports onFailure(null).
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            in = conn.getInputStream();
        } else {
            in = conn.getErrorStream();
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
        } finally {
            // Closing the reader also closes the response stream, even when a read throws.
            br.close();
        }

        // An empty body yields an empty string, which a 200 passes to onSuccess as is.
        return response.toString();
    }
}
