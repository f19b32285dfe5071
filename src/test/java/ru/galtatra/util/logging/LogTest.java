/*
 * Checks that when the log path is switched to a folder where the day's log file cannot be opened,
 * later entries still reach the file in the previous folder.
 */
package ru.galtatra.util.logging;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logGoesOnInTheOldFileWhenTheNewFolderTakesNone() throws Exception {
        Log log = Log.getInstance(false);
        File old = folder.newFolder("old");
        File blocked = folder.newFolder("blocked");
        String name = "Connector" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
        new File(blocked, name).mkdir(); // a folder where the log file would open
        log.setLogPath(old.getPath());
        // This second switch is the one under test, and the first gives the log a working file
        // beforehand.
        log.setLogPath(blocked.getPath());
        log.e("still written");
        // Reads the old folder's file, so this passes only if the entry reached the earlier file.
        assertTrue(Files.readString(new File(old, name).toPath()).contains("still written"));
    }
}
