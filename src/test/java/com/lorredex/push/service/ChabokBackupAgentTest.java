/*
 * Checks that finishing a restore on a backup agent set up through Robolectric wipes the PREFS1
 * and PREFS2 preference files, while an unrelated file keeps its values.
 */
package com.lorredex.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorredex.push.PushTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChabokBackupAgentTest extends PushTestBase {
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void restoreFinishedClearsBothPreferenceFiles() {
        prefs("PREFS1").edit().putString("installationId", "x").apply();
        prefs("PREFS2").edit().putBoolean("registered", true).apply();
        // The app file is a control: it must survive the restore untouched.
        prefs("app").edit().putInt("kept", 1).apply();

        Robolectric.setupBackupAgent(ChabokBackupAgent.class).onRestoreFinished();

        assertTrue(prefs("PREFS1").getAll().isEmpty());
        assertTrue(prefs("PREFS2").getAll().isEmpty());
        assertEquals(1, prefs("app").getInt("kept", 0));
    }
}
