/*
 * Keeps the device and installation state reported to the server, and persists part of it in the
 * app's shared preferences. The constructor first fills the app version name, status and time
 * zone, then restores the saved installation id and device token. Setters change fields in memory;
 * saveDeviceToken, saveInstallationId and setAdId also write to preferences with apply, which
 * returns before the write reaches disk. toMap flattens the current fields into a map keyed by
 * names such as "id" and "deviceType".
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorredex.push.ChabokLogger;
import com.lorredex.push.PushDeviceUtils;
import com.lorredex.push.Payload;
import com.lorredex.push.PreferenceCodec;

import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceState {

    final private Context context;
    /**
     * Whatever value sits first in the saved JSON array, so it may be a String, a Number or
     * another JSON type.
     */
    Object installationId;
    boolean adIdEnabled;
    String[] subscriptions;
    Payload userIdentity;
    String status;
    String adId;
    String timeZone;
    String appId;
    String appVersion;
    HashMap<String, Object> tokenError;
    String tokenStatus;
    Payload deviceToken;


    public DeviceState(Context context) {
        this.context = context;
        this.initAppInfo();
        this.loadState();
    }

    private void loadState() {
        SharedPreferences preferences = PushDeviceUtils.getPreferences(context);

        // Stored as a one-element JSON array, so '["abc"]' restores "abc" and '[42]' restores
        // Integer 42, the same form saveInstallationId writes.
        final String savedInstallationId = PreferenceCodec.decode(context, preferences.getString("installationId", null));

        if (savedInstallationId != null) {
            try {
                this.installationId = new JSONArray(savedInstallationId).get(0);
            } catch (JSONException e) {
                // A bad saved value is only logged; installationId stays null.
                ChabokLogger.logException("LoopBack", "Cannot parse installation id '" + savedInstallationId + "'", e);
            }
        }

        // Integer.MIN_VALUE marks an unknown version on both sides, so with no saved version and a
        // failed package lookup the two still match.
        int savedAppVersion = preferences.getInt("appVersion", Integer.MIN_VALUE);
        int appVersion = Integer.MIN_VALUE;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The token is restored only when it was saved under the same version code: saved 12 and
        // current 13 leave deviceToken null until saveDeviceToken runs again.
        if (savedAppVersion == appVersion) {
            this.deviceToken = Payload.fromString(preferences.getString("deviceToken", null));
        }
    }

    private void initAppInfo() {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The versionName is what toMap reports, while persistence compares versionCode; a
            // failed lookup leaves appVersion null and toMap omits it.
            this.appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        this.status = "Active";
        this.timeZone = TimeZone.getDefault().getID();
    }

    public void setTokenStatus(String status) {
        tokenStatus = status;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Saves the token's value together with the current version code so loadState can tell whether
     * the token belongs to this build; the argument must be non-null, as its value is read at
     * once.
     */
    public void saveDeviceToken(Payload deviceToken) {
        this.deviceToken = deviceToken;
        SharedPreferences.Editor editor = PushDeviceUtils.getPreferences(context).edit();
        editor.putString("deviceToken", this.deviceToken.value());

        int appVersion = Integer.MIN_VALUE;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    public Object getInstallationId() {
        return installationId;
    }

    void saveInstallationId() {
        SharedPreferences.Editor editor = PushDeviceUtils.getPreferences(context).edit();

        // Wrapping the id in an array keeps its JSON type across the round trip, e.g. 42 is stored
        // as [42] and read back as a number.
        String serializedId = new JSONArray().put(installationId).toString();

        editor.putString("installationId", PreferenceCodec.encode(context, serializedId));
        editor.apply();
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    /**
     * Adds only non-null fields, except deviceType, always "android", and adIdEnabled, always
     * present and false unless set; deviceToken and userIdentity must already be assigned because
     * their value() is read unconditionally.
     */
    public HashMap<String, Object> toMap() {

        HashMap<String, Object> result = new HashMap<>();
        if (installationId != null) {
            result.put("id", installationId);
        }
        if (appId != null) {
            result.put("appId", appId);
        }
        if (getAdId() != null) {
            result.put("adId", getAdId());
        }
        if (appVersion != null) {
            result.put("appVersion", appVersion);
        }

        if (deviceToken.value() != null) {
            result.put("deviceToken", deviceToken.value());
        }

        if (tokenError != null) {
            result.put("tokenErr", tokenError);
        }
        if (tokenStatus != null) {
            result.put("tokenStatus", tokenStatus);
        }

        result.put("deviceType", "android");

        if (userIdentity.value() != null) {
            result.put("userId", userIdentity.value());
        }

        if (subscriptions != null) {
            result.put("subscriptions", subscriptions);
        }

        if (timeZone != null) {
            result.put("timeZone", timeZone);
        }
        if (status != null) {
            result.put("status", status);
        }

        result.put("adIdEnabled", adIdEnabled);

        return result;
    }

    public void setUserIdentity(Payload userIdentity) {
        this.userIdentity = userIdentity;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public Payload getDeviceToken() {
        return deviceToken;
    }

    /**
     * A null message leaves any earlier error in place; ("timeout", 3) stores {code=3,
     * message="timeout"}, which toMap reports under "tokenErr".
     */
    public void setTokenError(String errorMessage, int code) {
        if (errorMessage == null) {
            ChabokLogger.debug(ChabokLogger.className, "errorMessage in tokenError is null....");
            return;
        }

        HashMap<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("message", errorMessage);

        tokenError = result;
    }

    public void setSubscriptions(String[] subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setAdId(String adId) {
        this.adId = adId;
        PushDeviceUtils.getPreferences(context).edit().putString("CHK_AD_ID", adId).apply();
    }

    public void setAdIdEnabled(boolean adIdEnabled) {
        this.adIdEnabled = adIdEnabled;
    }

    public String getAdId() {
        // The persisted value comes first; the field is used only when the preference key is
        // absent.
        return PushDeviceUtils.getPreferences(context).getString("CHK_AD_ID", adId);
    }
}
