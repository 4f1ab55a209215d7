/*
 * Picks the config subclass for an environment and looks up string resources by name in the app's
 * own package for those subclasses.
 */
package com.lorredex.push.config;

import android.content.Context;
import android.content.res.Resources;

public abstract class ConfigLoader {

  /**
   * A null environment gives the development config.
   */
  public static BaseConfig forEnvironment(Environment environment) {
    if (environment == null) {
      return new DevelopmentConfig();
    }
    switch (environment) {
      case SANDBOX:
        return new SandboxConfig();
      case PRODUCTION:
        return new ProductionConfig();
    }
    // Any environment other than the two cases above returns null.
    return null;
  }

  static String getResourceString(Context context, String name) {
    if (name == null || name.isEmpty()) {
      return "";
    }
    name = name.trim();
    boolean isValidResourceName = name != null && !name.matches("^[0-9]");
    if (!isValidResourceName) {
      return "";
    }
    Resources resources = context.getResources();
    int id = 0;
    if (resources != null) {
      String thisPackage = context.getPackageName();
      if (thisPackage != null) {
        id = resources.getIdentifier(name, "string", thisPackage);
      }
    }
    // getIdentifier gives 0 for an unknown name, and getString(0) then throws
    // Resources.NotFoundException, which BaseConfig turns into IllegalStateException.
    return context.getResources().getString(id);
  }

}
