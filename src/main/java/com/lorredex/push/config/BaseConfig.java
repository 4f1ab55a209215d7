/*
 * Holds one environment's settings, which a subclass writes into these inherited fields from its
 * loadConfig, called by the constructor. That call runs inside the superclass constructor, before
 * any subclass field initializer, so a subclass must store its results only in these fields.
 */
package com.lorredex.push.config;

import android.content.res.Resources;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public abstract class BaseConfig {

  String appKey = "";
  String appDomain = "";
  String serverUrl = "";
  String pushDomain = "";
  boolean reportEnabled = false;
  boolean pushNotificationsEnabled = false;


  BaseConfig() {
    try {
      loadConfig();
    } catch (Resources.NotFoundException e) {
      // A missing resource becomes IllegalStateException, so construction fails instead of keeping
      // the empty defaults.
      throw new IllegalStateException(
        "AdpPushClient not initialized, Make sure to put the "
          + "json files in root of your project. Please see http://bit.ly/32x1Tsn");
    }
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public String getAppDomain() {
    return appDomain;
  }

  public String getAppKey() {
    return appKey;
  }

  public boolean isReportEnabled() {
    return reportEnabled;
  }

  public boolean isPushNotificationsEnabled() {
    return pushNotificationsEnabled;
  }

  protected abstract void loadConfig();

  public abstract String getEnvironmentName();

  public String getPushDomain() {
    return pushDomain;
  }

  // Decodes the value, then reads the result as pairs of hex digits, one character each
  static String decodeString(String str) {
    try {
      byte[] bytes = str.getBytes("UTF-8");
      String value = new String(Base64.decode(bytes, Base64.NO_WRAP));
      StringBuilder baseStr = new StringBuilder();
      // Each pair of hex digits becomes one char, so six decoded digits give three chars. An odd
      // count makes substring throw, and a non-hex pair makes parseInt throw; neither is caught
      // here.
      for (int i = 0; i < value.length(); i += 2) {
        String subString = value.substring(i, i + 2);
        int decVal = Integer.parseInt(subString, 16);
        baseStr.append((char) decVal);
      }
      return baseStr.toString();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // Reached only if UTF-8 is unsupported; the input comes back unchanged.
    return str;
  }

}
