/*
 * Fills the development config from string resources whose names start with D_, read through
 * AdpPushClient.getContext(), which must give a usable context before this class is built.
 */
package com.lorredex.push.config;

import com.lorredex.push.AdpPushClient;

class DevelopmentConfig extends BaseConfig {

  @Override
  public void loadConfig() {
    appKey = decodeString(ConfigLoader.getResourceString(AdpPushClient.getContext(), "D_S_AY"));
    appDomain = decodeString(ConfigLoader.getResourceString(AdpPushClient.getContext(), "D_S_AD"));
    serverUrl = decodeString(ConfigLoader.getResourceString(AdpPushClient.getContext(), "D_S_UE"));
    pushDomain = decodeString(ConfigLoader.getResourceString(AdpPushClient.getContext(), "D_S_PD"));
    // Flags skip decodeString and are parsed as they are, so any text other than true, in any
    // case, gives false.
    reportEnabled =
      Boolean.parseBoolean(ConfigLoader.getResourceString(AdpPushClient.getContext(), "D_N_RE"));
    pushNotificationsEnabled =
      Boolean.parseBoolean(ConfigLoader.getResourceString(AdpPushClient.getContext(), "D_N_PN"));
  }

  @Override
  public String getEnvironmentName() {
    return "development";
  }
}
