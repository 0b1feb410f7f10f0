/*
 * Installs CrashLogger on top of a recording default handler and sends it one exception. The test
 * checks that the exception is passed on to that handler and that exactly one log file containing
 * the trace is left in files/stacktraces.
 */
package com.garrobex.intune.bridge.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** An uncaught exception leaves a stack-trace file and reaches the previous handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {
    @Test
    public void uncaughtExceptionWritesAStackTraceFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        // The recording handler becomes the default before install, so it is the one CrashLogger
        // finds and passes exceptions on to. The real default is restored in the finally block
        // even if an assertion fails.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            CrashLogger.install(context);
            RuntimeException crash = new RuntimeException("Here is a crash!");
            // Calls the handler directly on the test thread instead of throwing, so the test keeps
            // running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        File[] logs = new File(context.getFilesDir(), "stacktraces").listFiles();
        // Exactly one file means the handler writes once per exception. The name is exception_,
        // then eight digits, an underscore, six digits and .log.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("exception_\\d{8}_\\d{6}\\.log"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8")
                .contains("java.lang.RuntimeException: Here is a crash!"));
    }
}
