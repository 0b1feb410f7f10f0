/*
 * Starts a container FileObserver on the container root for CREATE events and creates report.txt
 * through the container output stream. It expects one event whose path is in container form with a
 * leading slash. The event is handed to the test thread through a blocking queue.
 */
package com.solmetro.gd.file;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.context.ContextHolder;
import container.ContainerManager;

/** The container's file observer reports a file created in the container by its container path. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileObserverTest {

    @Test
    public void reportsFileCreatedInContainer() throws Exception {
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        System.loadLibrary("appkineticsbridge_shared");
        ContainerManager.getInstance();
        // Creates the container directory first, so there is a directory to watch.
        ContainerManager.getContainerDir().mkdirs();
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        FileObserver observer = new FileObserver(new File("/"), FileObserver.CREATE) {
            @Override
            public void onEvent(int event, String path) {
                events.add(event + " " + path);
            }
        };
        observer.startWatching();

        new FileOutputStream(new File("report.txt")).close();

        // poll returns null if no event arrives within ten seconds, which fails the equality.
        assertEquals(FileObserver.CREATE + " /report.txt", events.poll(10, TimeUnit.SECONDS));
        observer.stopWatching();
    }
}
