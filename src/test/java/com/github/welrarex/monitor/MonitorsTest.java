/*
 * Tests the per-operation counters of Monitors and the log that LogUtil writes. All tests share
 * one temporary folder as logger dir. startOfWindow records a "sync" call and waits for its line,
 * so each test starts early in a fresh window. awaitLine rereads the whole log every 200 ms for up
 * to 25 s and returns the first line holding the given text.
 */
package com.github.welrarex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.github.welrarex.monitor.util.LogUtil;

public class MonitorsTest {

    /**
     * Created before startOfWindow runs and deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File log;

    /**
     * Waits for a window to close so that each test's calls fall inside one fresh window.
     */
    @BeforeClass
    public static void startOfWindow() throws Exception {
        LogUtil.setLoggerDir(tmp.getRoot().getPath() + "/");
        log = new File(tmp.getRoot(), "monitor.log");
        // A single accepted call gives the window something to write.
        Monitors.entry("sync");
        Monitors.exit("sync", true);
        awaitLine("  sync:");
    }

    private static String awaitLine(String part) throws Exception {
        long deadline = System.currentTimeMillis() + 25000L;
        while (System.currentTimeMillis() < deadline) {
            if (log.exists()) {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                    if (line.contains(part)) {
                        return line;
                    }
                }
            }
            Thread.sleep(200L);
        }
        // Reached only when 25 s pass without a match.
        throw new AssertionError("no line with " + part + " in " + log);
    }

    @Test
    public void windowIsAppendedToLoggerDirAndReset() throws Exception {
        for (int i = 0; i < 4; i++) {
            assertTrue(Monitors.entry("pay"));
            // Only the first call fails: one failure out of four.
            Monitors.exit("pay", i != 0);
        }
        // An exit on a thread that made no entry records nothing.
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                Monitors.exit("pay", true);
            }
        });
        other.start();
        other.join();

        String line = awaitLine("  pay:");
        // The fixed fields are the counts expected for these four calls; the other thread's exit
        // must not change them. The last two fields may be any number.
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  pay:0,4,3,1,\\d+,\\d+"));
        // The earlier window's line is kept: the file is appended to.
        awaitLine("  sync:");
        // Read after the line is written, so the four calls no longer count toward the rate.
        assertEquals(0, Monitors.getFailedRate("pay"));
    }

    @Test
    public void entryRefusesCallsOverMaxTps() {
        // With a maximum of 1, the test expects ten entries to pass and the eleventh to be
        // refused.
        Monitors.setMaxTps("limited", 1);
        for (int i = 0; i < 10; i++) {
            assertTrue(Monitors.entry("limited"));
        }
        assertFalse(Monitors.entry("limited"));
        assertTrue(Monitors.isOverFlow("limited"));
        assertFalse(Monitors.isOverFlow("unlimited"));

        // Blank and null names are refused, not thrown on.
        assertFalse(Monitors.entry(""));
        assertFalse(Monitors.entry(" \t"));
        assertFalse(Monitors.entry(null));
    }

    @Test
    public void failedRateIsPercentOfCalls() {
        for (int i = 0; i < 4; i++) {
            Monitors.entry("query");
            Monitors.exit("query", i != 0);
        }
        // One failed call out of four gives 25; a name never entered gives 0.
        assertEquals(25, Monitors.getFailedRate("query"));
        assertEquals(0, Monitors.getFailedRate("unknown"));
    }

    @Test
    public void printLogCreatesFolderAndRollsOverAnEarlierDay() throws Exception {
        // Two levels of folders that do not exist yet.
        File dir = new File(tmp.getRoot(), "new/sub");
        LogUtil.setLoggerDir(dir.getPath());
        try {
            LogUtil.printLog(Arrays.asList("old day"));
            File live = new File(dir, "monitor.log");
            // Last written two days ago: no write fell in the midnight hour since.
            long then = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
            assertTrue(live.setLastModified(then));
            LogUtil.printLog(Arrays.asList("new day"));

            // The rolled file is named after the old write's date, in the default time zone.
            File rolled = new File(dir, "monitor.log." + new SimpleDateFormat("yyyy-MM-dd").format(new Date(then)));
            assertEquals("old day", Files.readAllLines(rolled.toPath(), StandardCharsets.UTF_8).get(0));
            List<String> lines = Files.readAllLines(live.toPath(), StandardCharsets.UTF_8);
            assertTrue(lines.toString(), lines.contains("new day") && !lines.contains("old day"));
        } finally {
            // Restores the shared folder for the other tests and for later window lines.
            LogUtil.setLoggerDir(tmp.getRoot().getPath());
        }
    }
}
