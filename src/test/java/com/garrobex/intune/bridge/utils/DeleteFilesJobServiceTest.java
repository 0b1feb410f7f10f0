/*
 * Creates two empty files in the service's files directory and ages one of them by five minutes.
 * It then runs the cleanup job, polls until Robolectric records the job as finished, and checks
 * that only the aged file was removed.
 */
package com.garrobex.intune.bridge.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cleanup job deletes stale local files and keeps fresh ones. */
@RunWith(RobolectricTestRunner.class)
public class DeleteFilesJobServiceTest {
    @Test
    public void deletesStaleFilesAndKeepsFreshOnes() throws Exception {
        DeleteFilesJobService service = Robolectric.buildService(DeleteFilesJobService.class).create().get();
        File stale = new File(service.getFilesDir(), "stale.docx");
        File fresh = new File(service.getFilesDir(), "fresh.docx");
        assertTrue(stale.createNewFile() && fresh.createNewFile());
        // Five minutes back from now; the fresh file keeps the current time, so the job's age
        // cutoff must fall between the two.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 5 * 60 * 1000));

        // Passes null JobParameters, then polls up to 200 times at 50 ms, since the job finishes
        // after onStartJob returns.
        service.onStartJob(null);
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
    }
}
