/*
 * Exercises Logger's rotating log files in the app's files directory under "log". The first test
 * writes 250 entries of about 1 KB each, checks that every kept file starts with a banner and the
 * version line, and that dumpLog joins the files oldest first with no gap. The second test
 * reconfigures Logger, logs from two threads at once, and checks that every line lands in the dump
 * exactly once. The finally block restores the configuration so other tests are unaffected.
 */
package com.nordadex.android.common.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Test
    public void logRotatesWithBannersAndDumpsOldestFirst() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log");
        // A thousand 'x' characters make each entry about 1 KB, about 250 KB in all, which forces
        // several rotations.
        String padding = new String(new char[1000]).replace('\0', 'x');
        for (int i = 0; i < 250; i++) {
            Logger.info("entry %03d %s", i, padding);
        }

        // Listed oldest to newest; a fifth file must not exist, so only three rotated files are
        // kept besides the current one.
        String[] names = {"logger-3.txt", "logger-2.txt", "logger-1.txt", "logger.txt"};
        for (String name : names) {
            List<String> lines = Files.readAllLines(new File(dir, name).toPath());
            // Each file repeats the banner and version header, so rotation writes the header into
            // every new file.
            assertTrue(name, lines.get(0).endsWith("====="));
            assertTrue(name, lines.get(1).contains("Application version: 6.0(40)"));
        }
        assertFalse(new File(dir, "logger-4.txt").exists());

        File dump = new File(dir, "dump.txt");
        Logger.dumpLog(dump);
        Matcher entries = Pattern.compile("entry (\\d{3})").matcher(new String(Files.readAllBytes(dump.toPath()), "UTF-8"));
        int previous = -1;
        int count = 0;
        while (entries.find()) {
            int entry = Integer.parseInt(entries.group(1));
            // The first match sets the start; every later one must be exactly one higher, so a
            // reordered file or a missing stretch fails.
            assertEquals(previous == -1 ? entry : previous + 1, entry);
            previous = entry;
            count++;
        }
        assertEquals(249, previous);
        // Fewer than 250 entries means the oldest ones left with a dropped file.
        assertTrue("the oldest file was dropped", count < 250);
    }

    @Test
    public void twoThreadsLoggingThroughRotationsLoseNoLine() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log");
        // Reinitialised with different size arguments for this test only; the finally block puts
        // the other settings back.
        Logger.init(null, null, null, null, 4000, 1000, null);
        try {
            Thread[] threads = new Thread[2];
            for (int t = 0; t < threads.length; t++) {
                final int thread = t;
                threads[t] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 400; i++) Logger.info("thread %d line %03d", thread, i);
                    }
                });
                threads[t].start();
            }
            for (Thread thread : threads) thread.join();
            File dump = new File(dir, "dump.txt");
            Logger.dumpLog(dump);
            String text = new String(Files.readAllBytes(dump.toPath()), "UTF-8");
            for (int t = 0; t < threads.length; t++) {
                for (int i = 0; i < 400; i++) {
                    String line = String.format("thread %d line %03d", t, i);
                    // Equal first and last index means the line occurs at most once; the next
                    // assertion requires it to occur, so exactly once.
                    assertEquals(line, text.indexOf(line), text.lastIndexOf(line));
                    assertTrue(line, text.contains(line));
                }
            }
        } finally {
            Logger.init(null, null, null, null, 50 * 1024, 3, null);
        }
    }
}
