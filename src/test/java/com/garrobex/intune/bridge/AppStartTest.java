/*
 * Checks start-up as the manifest sets it up. The application object is BridgeApp, which has
 * already scheduled the periodic DeleteFilesJobService job and started the bridge library before
 * the test body runs. The test waits for the library's first reported state, then opens the
 * launcher activity in its logged-out view. It also exercises BBDAppKineticsBridgeLog: a message
 * at the none level must not reach logcat, while uploadLogs writes a file in the cache dir.
 */
package com.garrobex.intune.bridge;

import static blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState.UnActivated;
import static blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_CertificateDataRequired;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.appkinetics.AppKineticsBridgeManager;
import com.garrobex.intune.bridge.utils.DeleteFilesJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Start: the manifest's application initialises the bridge library and schedules the cleanup job; log levels and the log upload. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void libraryReachesItsFirstStateCleanupIsScheduledAndTheMainScreenShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BridgeApp);
        // Only one job is expected, so the first pending job is taken; its interval must be thirty
        // minutes, 1,800,000 ms.
        JobInfo cleanup = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(DeleteFilesJobService.class.getName(), cleanup.getService().getClassName());
        assertEquals(TimeUnit.MINUTES.toMillis(30), cleanup.getIntervalMillis());

        List<BBDAppKineticsLibraryState> states = new ArrayList<>();
        // The listener is added after start yet still gets the first state, because that state
        // waits for the device ID from a worker thread.
        AppKineticsBridgeManager.getInstance().addListener(states::add);
        // Polls at most 200 times at 50 ms, about ten seconds. Each pass idles the main looper so
        // posted state callbacks run, and the loop stops as soon as one state arrives.
        for (int i = 0; i < 200 && states.isEmpty(); i++) { // the device ID arrives from a worker thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one state is reported, and the library is still UnActivated while it waits for
        // certificate data.
        assertEquals(singletonList(BBDAppKineticsLibrary_Progress_CertificateDataRequired), states);
        assertEquals(UnActivated, BBDAppKineticsBridgeLibrary.getInstance().getLibraryActivationState());

        // The launch intent resolving to MainActivity shows it carries the launcher filter.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Before sign-in the status asks for login and the login button is visible.
        assertEquals(app.getString(R.string.login_required_to_edit), ((TextView) main.findViewById(R.id.status)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());

        BBDAppKineticsBridgeLog.none("never printed");
        // ShadowLog records what reaches logcat; none of the "APP" tag's entries may carry the
        // none-level message.
        assertTrue(ShadowLog.getLogsForTag("APP").stream().noneMatch(log -> log.msg.equals("never printed")));
        BBDAppKineticsBridgeLog.uploadLogs();
        // uploadLogs writes appkinetics-upload.log into the cache dir, and the log from start-up
        // must include "state 0".
        String uploaded = new String(Files.readAllBytes(new File(app.getCacheDir(), "appkinetics-upload.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(uploaded, uploaded.contains("state 0"));
    }
}
