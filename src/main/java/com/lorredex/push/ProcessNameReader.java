package com.lorredex.push;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility class to get the current process name of the running application.
 */
public class ProcessNameReader {

  private static int sPid;
  private static String sProcessName;

  /**
   * Get the current process name.
   * <p>
   * Returns null if the process name could not be determined.
   */
  public static String getProcessName() {
    // The name is computed once and cached. A failed read leaves it null, so the next call tries
    // again.
    if (sProcessName == null) {
      if (sPid == 0) {
        sPid = android.os.Process.myPid();
      }
      if (sPid > 0) {
        BufferedReader reader = null;
        String processName = null;
        try {
          // For example, pid 1234 gives "/proc/1234/cmdline".
          String fileName = new StringBuilder(25).append("/proc/")
                  .append(sPid)
                  .append("/cmdline")
                  .toString();
          reader = openReader(fileName);
          // trim() also drops trailing NUL bytes, since it strips every char up to space.
          processName = reader.readLine().trim();
        } catch (IOException e) {
        } finally {
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e) {
            }
          }
          sProcessName = processName;
        }
      }
    }
    return sProcessName;
  }

  private static BufferedReader openReader(String path) throws IOException {
    // Disk reads are allowed briefly so StrictMode does not flag this read on the main thread; the
    // old policy is restored either way.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
    try {
      return new BufferedReader(new FileReader(path));
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }
}
