/*
 * Checks that CrashHandler records an uncaught exception from a background thread in a file under
 * the app's crashes directory, including the thread's name and the exception's type and message.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CrashHandlerTest extends AppTest {
    @Test
    public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
        // the JVM keeps the handler the first test's application installed; this test's takes its place
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashHandler.install(FissApplication.get());
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        worker.start();
        // The handler runs on the dying thread before it ends, so after join the log has been
        // written.
        worker.join();
        File[] logs = new File(FissApplication.get().getFilesDir(), "crashes").listFiles();
        // Exactly one file, as this test's files dir starts empty.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("thread  : worker") && log.contains("IllegalStateException: boom"));
    }
}
