/*
 * Exercises the file-transfer side of the bridge under Robolectric. Shared files are served by a
 * local content provider registered under the OFFICE_FILES authority. The directory of secure apps
 * is written as JSON into the library's data file. After the manager is told the library is Ready,
 * sharing a content URI into FileActivity starts a serial AsyncTask; the tests wait for it by
 * queueing an empty task behind it on the same executor. Other tests feed FileTransferProvider
 * incoming messages directly and check what FileTransferSender and the provider's listeners do
 * with container files.
 */
package com.garrobex.intune.bridge.file_transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState;
import blackberry.intune.appkineticsbridgelibrary.services.BBDApplicationService;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.appkinetics.AppKineticsBridgeManager;

import app.context.ContextHolder;
import container.ContainerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** A file shared into the bridge goes back to the app it came from, or gets the share menu of the secure apps. */
@RunWith(RobolectricTestRunner.class)
public class ShareMenuTest {
    /**
     * Authority under which SharedFiles is registered, so content URIs naming it in the share
     * intents resolve to that provider.
     */
    private static final String OFFICE_FILES = "com.microsoft.office.word.fileprovider";

    /** The sharing app's files, as its content provider serves them. */
    public static class SharedFiles extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the URI's last path segment from this provider's cache directory, always
            // read-only whatever mode is asked for; a missing file makes open throw
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Only openFile is needed for a share, so the other operations return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void openContainer() {
        // Sets the holder's context first and then creates the ContainerManager singleton, so
        // every test starts with both in place.
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        ContainerManager.getInstance();
    }

    private static String app(String address, String name, String... services) {
        StringBuilder entry = new StringBuilder("{\"identifier\":\"" + address + "\",\"name\":\"" + name
                + "\",\"address\":\"" + address + "\",\"services\":[");
        for (String service : services) {
            // A comma goes before every service except the first, which is detected by the builder
            // still ending in the opening bracket; with no services the list stays [].
            entry.append(entry.charAt(entry.length() - 1) == '[' ? "" : ",").append("{\"identifier\":\"")
                    .append(service).append("\",\"version\":\"1.0.0.0\",\"type\":0}");
        }
        return entry.append("]}").toString();
    }

    @Test
    public void oneHeaderPerAppWithARowPerService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String mail = "com.solmetro.gfeservice.send-email", save = "com.solmetro.gdservice.save-files";
        String copy = "com.solmetro.gdservice.transfer-file";
        // Three apps: Notes and Work each offer email and save, while Share offers only the
        // transfer service.
        String directory = "[" + app("com.garrobex.gd.notes", "Notes", mail, save) + ","
                + app("com.solmetro.gcs", "Work", mail, save) + "," + app("com.solmetro.goodshare", "Share", copy) + "]";
        // The library keeps the context of the first application of the run.
        Files.write(new File(ContextHolder.getInstance().getContext().getDataDir(), BBDApplicationService.FILE_NAME).toPath(),
                directory.getBytes(StandardCharsets.UTF_8));
        // This is the file SharedFiles serves for the Plan.docx URI below.
        Files.write(new File(context.getCacheDir(), "Plan.docx").toPath(), "plan".getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(SharedFiles.class, OFFICE_FILES);
        // The share is made only after the manager has been told the library is Ready.
        AppKineticsBridgeManager.getInstance().onAppKineticsBridgeState(
                BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_Ready);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setClipData(ClipData.newRawUri("", Uri.parse("content://" + OFFICE_FILES + "/Plan.docx")));
        FileActivity activity = Robolectric.buildActivity(FileActivity.class, share).setup().get();
        FutureTask<Void> sendDone = new FutureTask<>(() -> null); // the send runs as a serial AsyncTask
        AsyncTask.SERIAL_EXECUTOR.execute(sendDone);
        // The empty task can finish only after the tasks queued ahead of it, so its completion
        // means the send is done. The 60-second limit throws TimeoutException instead of hanging.
        sendDone.get(60, TimeUnit.SECONDS);
        // Runs the main-thread work posted by the send before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = activity.findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand at a fixed 1080 by 1920 size, so its child
        // rows exist before they are read.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1080, 1920);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            rows.add(((TextView) menu.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // The rows come out with Work first, then Notes, then Share, rather than in the directory
        // file's order of Notes, Work, Share.
        assertEquals(Arrays.asList("Work", "Send email", "Save", "Notes", "Send email", "Save", "Copy", "Share"), rows);

        // A sent confirmation for Plan.docx from the app at the Work address finishes the share
        // activity.
        FileTransferSender.getInstance().onMessageSent("com.solmetro.gcs", "1", new String[] {"Plan.docx"});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileSharedThroughAPipeIsCopiedWhole() throws Exception {
        File pipe = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Piped.docx");
        // mkfifo creates a named pipe, so the copy cannot finish until the writer thread below has
        // written and closed it. Exit code 0 means the pipe was made, which needs the mkfifo
        // command on the host.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                Thread.sleep(300); // the sharing app writes a moment after the bridge opens the pipe
                out.write("piped".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Rethrown as AssertionError, but on this background thread it does not fail the
                // test directly; a failed write makes the content check below fail instead.
                throw new AssertionError(e);
            }
        }).start();
        Robolectric.setupContentProvider(SharedFiles.class, OFFICE_FILES);
        AppKineticsBridgeManager.getInstance().onAppKineticsBridgeState(
                BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_Ready);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setClipData(ClipData.newRawUri("", Uri.parse("content://" + OFFICE_FILES + "/Piped.docx")));
        Robolectric.buildActivity(FileActivity.class, share).setup();
        FutureTask<Void> sendDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(sendDone);
        sendDone.get(60, TimeUnit.SECONDS);

        // Sixteen bytes is more than the five expected, and one read must return the whole copy. A
        // -1 at end of file is clamped to 0, so an empty copy compares as an empty string.
        byte[] copied = new byte[16];
        // These are the container's FileInputStream and File, so the relative name resolves inside
        // the container, not in the app's cache.
        try (com.solmetro.gd.file.FileInputStream in = new com.solmetro.gd.file.FileInputStream(
                new com.solmetro.gd.file.File("Piped.docx"))) {
            assertEquals("piped", new String(copied, 0, Math.max(0, in.read(copied)), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void fileEditedInOfficeGoesBackToTheAppItCameFrom() throws Exception {
        try (com.solmetro.gd.file.FileOutputStream out = new com.solmetro.gd.file.FileOutputStream(
                new com.solmetro.gd.file.File("Notes.DOCX"))) {
            out.write("notes".getBytes(StandardCharsets.UTF_8));
        }
        // An edit-file request from the Work address for /Notes.DOCX. The attachment carries a
        // leading slash, while the sender below is asked with the bare name.
        FileTransferProvider.getInstance().onReceiveMessage("com.solmetro.gcs", "com.solmetro.gdservice.edit-file",
                "1.0.0.0", "editFile", null, new String[] {"/Notes.DOCX"}, "7");

        // Notes.DOCX, which arrived through the edit request, is accepted for sending back;
        // Other.docx, which did not, returns false.
        assertTrue(FileTransferSender.getInstance().sendFilesToDynamics(new String[] {"Notes.DOCX"}));
        assertFalse(FileTransferSender.getInstance().sendFilesToDynamics(new String[] {"Other.docx"}));
    }

    @Test
    public void everyListenerIsToldEvenWhenOneRemovesItself() throws Exception {
        try (com.solmetro.gd.file.FileOutputStream out = new com.solmetro.gd.file.FileOutputStream(
                new com.solmetro.gd.file.File("Told.docx"))) {
            out.write("told".getBytes(StandardCharsets.UTF_8));
        }
        FileTransferProvider provider = FileTransferProvider.getInstance();
        CountDownLatch told = new CountDownLatch(1);
        provider.addListener(new FileReadyListener() {
            // Removes itself while listeners are being notified, so the next listener must still
            // be called even though the list shrinks during delivery.
            @Override public void onFileReady() { provider.removeListener(this); }
        });
        provider.addListener(told::countDown);
        provider.onReceiveMessage("com.solmetro.gcs", "com.solmetro.gdservice.transfer-file",
                "1.0.0.0", "transferFile", null, new String[] {"/Told.docx"}, "9");
        // await returns false if the second listener is not called within ten seconds, which fails
        // the assertion.
        assertTrue(told.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void messageWithNoAttachmentIsDropped() {
        // An empty attachment array must be ignored without throwing; the test passes as long as
        // the call returns normally.
        FileTransferProvider.getInstance().onReceiveMessage("com.solmetro.gcs", "com.solmetro.gdservice.transfer-file",
                "1.0.0.0", "transferFile", null, new String[0], "8");
    }
}
