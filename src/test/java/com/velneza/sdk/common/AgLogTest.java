/*
 * Checks AgLog's file logging in Robolectric: lines logged before logToFile or after stopFileLog
 * stay out of aglog.txt in external storage, and a trace line reaches the file only after the
 * level is lowered to ALL.
 */
package com.velneza.sdk.common;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AgLogTest {

    /**
     * Reads the whole log back as UTF-8 from the external storage directory, the file the
     * assertions expect logToFile to have written.
     */
    private static String logFile() throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "aglog.txt").toPath()), "UTF-8");
    }

    @Test
    public void logToFileWritesWhatPassesTheLevelUntilStopped() throws Exception {
        AgLog.debug("before the file");
        AgLog.logToFile();
        AgLog.debug("debug line");
        AgLog.trace("trace line");
        AgLog.setLogLevel(Level.ALL);
        AgLog.trace("trace after lowering the level");
        AgLog.stopFileLog();
        AgLog.e("after stopping");

        String log = logFile();
        // The file opens with the logger's own line, so the first debug call after logToFile
        // follows it directly.
        assertTrue(log.startsWith("Initialized file logger\ndebug line\n"));
        assertFalse(log.contains("before the file"));
        assertFalse(log.contains("trace line"));
        assertTrue(log.endsWith("trace after lowering the level\n"));
    }
}
