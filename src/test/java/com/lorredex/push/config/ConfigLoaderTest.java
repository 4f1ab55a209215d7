/*
 * Checks ConfigLoader against the test app's resources: null and both named environments share the
 * same server, domain, key and flags and differ only in name. A missing resource surfaces as an
 * IllegalStateException, and decodeString is tried on a good input and a shorter one.
 */
package com.lorredex.push.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorredex.push.PushTestBase;

import org.junit.Test;

public class ConfigLoaderTest extends PushTestBase {
    @Test
    public void readsEachEnvironmentFromTheAppsResources() {
        // Null is included on purpose: it loads the same resources and, per the name checks below,
        // means development.
        for (Environment environment : new Environment[]{null, Environment.SANDBOX, Environment.PRODUCTION}) {
            BaseConfig config = ConfigLoader.forEnvironment(environment);
            assertEquals("http://localhost:18480", config.getServerUrl());
            assertEquals("example", config.getAppDomain());
            assertEquals("example-app-key", config.getAppKey());
            assertTrue(config.isPushNotificationsEnabled());
            assertFalse(config.isReportEnabled());
        }
        assertEquals("development", ConfigLoader.forEnvironment(null).getEnvironmentName());
        assertEquals("sandbox", ConfigLoader.forEnvironment(Environment.SANDBOX).getEnvironmentName());
        assertEquals("production", ConfigLoader.forEnvironment(Environment.PRODUCTION).getEnvironmentName());
    }

    @Test
    public void missingResourceIsAnIllegalState() {
        // Only loadConfig is overridden, so the exception is expected while the anonymous config
        // is being constructed and looks up an absent resource name.
        assertThrows(IllegalStateException.class, () -> new BaseConfig() {
            @Override
            protected void loadConfig() {
                appKey = decodeString(ConfigLoader.getResourceString(app, "X_S_AY"));
            }

            @Override
            public String getEnvironmentName() {
                return "missing";
            }
        });
        // An empty name gives an empty string rather than the missing-resource exception.
        assertEquals("", ConfigLoader.getResourceString(app, ""));
    }

    @Test
    public void decodesBase64OfHexPairs() {
        assertEquals("AB", BaseConfig.decodeString("NDE0Mg=="));
        assertThrows(StringIndexOutOfBoundsException.class, () -> BaseConfig.decodeString("NDE0"));
    }
}
