/*
 * Checks AppLogger's file output: only messages logged after file logging is switched on, and not
 * under an excluded tag, reach logs/app.heater.log in the app's files directory, each prefixed
 * with the name and version passed to init.
 */
package com.zalrirel.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @Test
    public void fileLoggingWritesTaggedMessagesButNotExcludedTags() throws Exception {
        // The application already logged; start a logger of this test's own.
        Field logger = AppLogger.class.getDeclaredField("logger");
        logger.setAccessible(true);
        // Clearing the static field lets init below build a new logger with this test's settings.
        logger.set(null, null);

        Application context = RuntimeEnvironment.getApplication();
        AppLogger.init(context, "speaker", "1.0", true);
        AppLogger.debug("Before", "not in the file");
        AppLogger.setFileLogging(true);
        AppLogger.excludeTag("Quiet");
        AppLogger.info("Shown", "into the file");
        AppLogger.debug("Quiet", "kept out");

        String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "logs/app.heater.log").toPath()), StandardCharsets.UTF_8);
        // Passing the log as the failure message prints the file's content if the line is missing.
        assertTrue(log, log.contains("[speaker][1.0] - [Shown]into the file"));
        assertFalse(log.contains("kept out"));
        assertFalse(log.contains("not in the file"));
    }
}
