/*
 * Holds the JSON field names and REST path fragments shared by the network package as
 * package-private static strings. Each path is built from a key value, so eventsPath is
 * "installations/events" and requestCodePath is "verification/requestCode".
 */
package app.network;

class ApiKeys {

    /**
     * The fields are not final, so any class in the package can reassign them at run time.
     */
    static String eventDataKey = "eventData";

    static String sessionIdKey = "sessionId";

    static String installationIdKey = "installationId";

    static String attributesKey = "attributes";

    static String codeKey = "code";

    static String labelKey = "label";

    static String deepLinkKey = "deepLink";

    static String metaKey = "__meta";

    static String createdAtKey = "createdAt";

    static String idKey = "id";

    static String userIdKey = "userId";

    static String appIdKey = "appId";

    static String installationsKey = "installations";

    static String verificationKey = "verification";

    static String tagsKey = "tags";

    static String dataKey = "data";

    static String mediaKey = "media";

    static String appTokenIdKey = "appTokenId";

    static String appSessionIdKey = "appSessionId";

    static String deviceTypeKey = "deviceType";

    //====================================================================
    // rest api url paths
    //====================================================================

    static String eventsPath = installationsKey + "/events";

    /**
     * Each path is computed once, in declaration order, when the class initializes, so reassigning
     * installationsKey or verificationKey later leaves the built paths unchanged.
     */
    static String addTagsPath = installationsKey + "/addTags";

    static String removeTagsPath = installationsKey + "/removeTags";

    static String userInfoPath = installationsKey + "/userInfo";

    static String incrementAttributePath = installationsKey + "/incrementAttribute";

    /**
     * Unlike the other paths this one starts with a slash and takes no key prefix.
     */
    static String deferredDeepLinkPath = "/deferredDeepLink";

    static String requestCodePath = verificationKey + "/requestCode";

    static String verifyCodePath = verificationKey + "/verifyCode";

    static String updateDeviceTokenPath = installationsKey + "/updateDeviceToken";
}
