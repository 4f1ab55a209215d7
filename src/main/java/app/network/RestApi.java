/*
 * Sends each call through a new HttpExecutor, with a JSON body and a Content-Type header.
 * JsonCallback turns the raw answer text into a JSONObject before the caller's callback sees it. A
 * subclass hook runs on the parsed answer before success is reported, so anything it stores is
 * already in place when the caller hears of success.
 */
package app.network;

import com.lorredex.push.Callback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The back end's calls that the client makes, each answered through its callback on a worker
 * thread: the answer's JSON on success, or the failure.
 */
public class RestApi {
    private final String serverUrl;

    public RestApi(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    private static HashMap<String, String> headers() {
        // A fresh map on every call, so one request's headers never leak into another's.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    private static String json(HashMap<String, Object> map) {
        return new JSONObject(map).toString();
    }

    /** Sends the installation; the id in the answer is kept on it and saved. */
    public void saveInstallation(final DeviceState installation, final Callback<JSONObject> callback) {
        new HttpExecutor().dispatch(HttpMethod.POST, json(installation.toMap()), headers(),
                serverUrl + "/" + ApiKeys.installationsKey, new JsonCallback(callback) {
                    @Override
                    void onAnswer(JSONObject answer) throws JSONException {
                        // get() throws JSONException if the answer has no id. The caller then gets
                        // onFailure, and the installation keeps its old id.
                        installation.installationId = answer.get(ApiKeys.idKey);
                        installation.saveInstallationId();
                    }
                });
    }

    public void updateDeviceToken(String installationId, String deviceToken, Callback<JSONObject> callback) {
        HashMap<String, Object> body = new HashMap<>();
        body.put(ApiKeys.idKey, installationId);
        body.put("deviceToken", deviceToken);
        new HttpExecutor().dispatch(HttpMethod.POST, json(body), headers(),
                serverUrl + "/" + ApiKeys.updateDeviceTokenPath, new JsonCallback(callback));
    }

    public void getDeferredDeepLink(String installationId, Callback<JSONObject> callback) {
        HashMap<String, Object> query = new HashMap<>();
        query.put(ApiKeys.installationIdKey, installationId);
        // The installation id travels as a JSON body, the same way as in the other calls.
        new HttpExecutor().dispatch(HttpMethod.GET, json(query), headers(),
                serverUrl + ApiKeys.deferredDeepLinkPath, new JsonCallback(callback));
    }

    /**
     * Parses the answer, runs onAnswer, and only then reports success. If either step throws
     * JSONException, the caller gets onFailure and never gets onSuccess.
     */
    private static class JsonCallback implements Callback<String> {
        private final Callback<JSONObject> callback;

        JsonCallback(Callback<JSONObject> callback) {
            this.callback = callback;
        }

        /**
         * Does nothing here. saveInstallation overrides it to keep the returned id.
         */
        void onAnswer(JSONObject answer) throws JSONException {
        }

        @Override
        public void onSuccess(String body) {
            JSONObject answer;
            try {
                answer = new JSONObject(body);
                onAnswer(answer);
            } catch (JSONException e) {
                callback.onFailure(e);
                return;
            }
            callback.onSuccess(answer);
        }

        @Override
        public void onFailure(Throwable t) {
            // Replaces a null cause with a generic exception, so callers always receive a
            // Throwable.
            callback.onFailure(t != null ? t : new Exception("Request failed"));
        }
    }
}
