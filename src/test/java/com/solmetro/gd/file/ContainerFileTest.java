/*
 * Writes a file through the container's stream classes and checks that it lands in the container
 * directory and is listed and readable at the container root. The test then reports a wipe of that
 * directory to ContainerManager. After the wipe, reading from a stream that is already open and
 * opening new input or output streams must all fail with an IOException whose message is exactly
 * "container has been wiped".
 */
package com.solmetro.gd.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.context.ContextHolder;
import container.ContainerManager;

/** Container files are written and read inside the container, and refused after a wipe. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContainerFileTest {

    @Test
    public void containerIoIsRefusedAfterWipe() throws Exception {
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        // The native library is loaded before the container manager is created and any container
        // file is touched.
        System.loadLibrary("appkineticsbridge_shared");
        ContainerManager manager = ContainerManager.getInstance();

        FileOutputStream out = new FileOutputStream(new File("notes.txt"));
        out.write("secret".getBytes(StandardCharsets.UTF_8));
        out.close();
        // The container File notes.txt lands as notes.txt directly inside getContainerDir.
        assertTrue(new java.io.File(ContainerManager.getContainerDir(), "notes.txt").isFile());
        List<String> names = new ArrayList<>();
        // Listing the container root "/" returns the container's entries, so the written name
        // appears among them.
        for (java.io.File f : new File("/").listFiles()) {
            names.add(f.getName());
        }
        assertTrue(names.contains("notes.txt"));
        FileInputStream in = GDFileSystem.openFileInput("/notes.txt");
        // Six bytes for "secret". One byte is read, so the stream is open and part-way through
        // when the wipe comes.
        assertEquals(6, in.available());
        assertEquals('s', in.read());

        manager.onContainerWiped(ContainerManager.getContainerDir().getPath());

        // Even a stream opened before the wipe refuses further reads.
        assertRefused(() -> in.read());
        assertRefused(() -> new FileInputStream("notes.txt"));
        assertRefused(() -> new FileOutputStream("other.txt"));
        assertRefused(() -> GDFileSystem.openFileOutput("other.txt", GDFileSystem.MODE_APPEND));
    }

    private interface Io {
        void run() throws IOException;
    }

    /**
     * Fails if the action succeeds and also if the IOException carries any other message;
     * exceptions of other types propagate and fail the test as errors.
     */
    private static void assertRefused(Io io) {
        try {
            io.run();
            fail("container I/O allowed after a wipe");
        } catch (IOException e) {
            assertEquals("container has been wiped", e.getMessage());
        }
    }
}
