/*
 * Checks that ProcessNameReader takes the name from the command line of the current pid and keeps
 * it.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class ProcessNameReaderTest extends PushTestBase {
    @Test
    public void readsTheNameFromProcCmdlineOnce() throws Exception {
        Process cat = new ProcessBuilder("cat").start();
        try {
            // The shadowed pid belongs to a live child process, so its /proc cmdline reads "cat".
            ShadowProcess.setPid((int) cat.pid());
            assertEquals("cat", ProcessNameReader.getProcessName());
        } finally {
            cat.destroy();
            cat.waitFor();
        }
        // The child is gone by now, so this passes only if the first name was cached.
        assertEquals("cat", ProcessNameReader.getProcessName());
    }
}
