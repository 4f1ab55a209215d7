package com.lorredex.push;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest extends PushTestBase {
    @Test
    public void startsWithSandboxConfig() {
        assertEquals("http://localhost:18480", client.getServerUrl());
        assertEquals(R.layout.notification_rtl_template, app.getResources().getIdentifier("notification_rtl_template", "layout", app.getPackageName()));
    }
}
