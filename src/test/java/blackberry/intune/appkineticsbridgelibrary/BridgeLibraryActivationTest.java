/*
 * Drives the bridge library's activation from start to Done and back. A fresh start reports state
 * 0. Sending CSR data leads the library to send a CSR to a delegate found in the service
 * directory, and answering with a matching certificate moves it through states 1 to 4. A restart
 * finds the stored activation and reports 4, and wipe returns to 0 and wipes the container. The
 * singleton is cleared by reflection before each start, so initialise runs again with this test's
 * state recorder.
 */
package blackberry.intune.appkineticsbridgelibrary;

import static blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState.Done;
import static blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState.UnActivated;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import blackberry.intune.appkineticsbridgelibrary.icc.BBDICCControl;
import container.ContainerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The activation states as BBDAppKineticsBridgeLibrary sees them from the native stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BridgeLibraryActivationTest {
    /**
     * Every state value reported through the initialise callback, in order.
     */
    private final List<Integer> states = new ArrayList<>();
    private Application app;
    private BBDAppKineticsBridgeLibrary library;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // device ID lookup and wipe run in turn
        library = start();
        // initialise reports no state synchronously; the first one arrives only after the main
        // looper runs.
        assertTrue(states.isEmpty());
        idle();
        assertEquals(asList(0), states);
    }

    @Test
    public void certificateForTheCsrActivatesAndWipeGoesBackToZero() throws Exception {
        // A service directory with one peer offering the CSR delegation service, which gives the
        // library a delegate to send the CSR to.
        Files.write(new File(app.getDataDir(), "service_directory.json").toPath(), ("[{\"identifier\": \"com.example.peer\","
                + " \"address\": \"com.example.peer\", \"services\": [{\"identifier\": \"com.solmetro.gdservice.csr-delegation\","
                + " \"version\": \"1.0.0.0\", \"type\": 0}]}]").getBytes(StandardCharsets.UTF_8));
        library.setUPN("user@example.com");
        Map<String, String> unreadable = new HashMap<>(csrData().get(0));
        // A generation time not in the ISO form csrData uses makes the whole update invalid.
        unreadable.put("Token_Generation_Time", "16/07/2015");
        assertEquals(BBDAppKineticsBridgeLibrary.csrUpdateStatus.Error_InvalidData, library.updateCSRData(asList(unreadable, unreadable)));
        // A null entry or an empty map is also rejected.
        assertEquals(BBDAppKineticsBridgeLibrary.csrUpdateStatus.Error_InvalidData, library.updateCSRData(asList(null, new HashMap<>())));
        // Valid data; the library then logs the CSR it sends, which sentCsr reads back.
        assertEquals(BBDAppKineticsBridgeLibrary.csrUpdateStatus.Success, library.updateCSRData(csrData()));
        // Delivers the matching certificate as the delegate's response with status 200.
        assertTrue(BBDICCControl.getInstance().certificateSigningResponse(certificateFor(sentCsr()), 200, "", true));
        idle();
        // 0 comes from setUp, then 1 to 4 follow as activation completes.
        assertEquals(asList(0, 1, 2, 3, 4), states);
        assertEquals(Done, library.getLibraryActivationState());

        states.clear();
        library = start(); // a new start finds the stored activation
        idle();
        assertEquals(asList(4), states);

        assertTrue(library.wipe());
        idle();
        // After the 4 from the new start, wipe brings the state back to 0.
        assertEquals(asList(4, 0), states);
        assertEquals(UnActivated, library.getLibraryActivationState());
        assertTrue("container wiped", ContainerManager.getInstance().isWiped());
    }

    private BBDAppKineticsBridgeLibrary start() throws Exception {
        // With the static field cleared, getInstance builds a new library, as a process restart
        // would.
        forget(BBDAppKineticsBridgeLibrary.class, "_instance");
        BBDAppKineticsBridgeLibrary started = BBDAppKineticsBridgeLibrary.getInstance();
        started.initialise(app, state -> states.add(state.getValue()));
        return started;
    }

    /**
     * Sets a private static field to null by reflection; setAccessible is needed because the field
     * isn't public.
     */
    private static void forget(Class<?> singleton, String field) throws Exception {
        Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One map holding the seven token and deployment fields, each with the lowercase form of its
     * name as value, plus an ISO-8601 generation time.
     */
    private static List<Map<String, String>> csrData() {
        Map<String, String> data = new HashMap<>();
        for (String key : new String[] {"Token1", "Token2", "Deployment_O", "Deployment_OU", "Deployment_L", "Deployment_C", "Deployment_ST"}) {
            data.put(key, key.toLowerCase());
        }
        data.put("Token_Generation_Time", "2015-07-16T08:28:12.858Z");
        return Collections.singletonList(data);
    }

    /** The CSR the library sent, from its log. */
    private String sentCsr() throws Exception {
        File log = new File(app.getCacheDir(), "library.log");
        // copyLogs writes the library's log to the given path so the test can search it.
        BBDAppKineticsBridgeLog.copyLogs(log.getPath());
        // \S+ takes the CSR text up to the first whitespace after the delegate name.
        Matcher sent = Pattern.compile("CSR goes to delegate com.example.peer: (\\S+)").matcher(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        assertTrue(sent.find());
        return sent.group(1);
    }

    /** A certificate answering the CSR: its subject and the SHA-256 of its text (format in appkineticsbridge_shared.c). */
    private static String certificateFor(String csr) throws Exception {
        // The CSR is Base64 text whose decoded form contains a subject= line.
        byte[] text = Base64.getDecoder().decode(csr);
        Matcher subject = Pattern.compile("subject=(.*)\n").matcher(new String(text, StandardCharsets.UTF_8));
        assertTrue(subject.find());
        StringBuilder digest = new StringBuilder();
        // Hex SHA-256 of the decoded CSR bytes: two lowercase digits per byte, 64 characters in
        // all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text)) digest.append(String.format("%02x", b));
        // Base64 of two lines: the subject copied from the CSR, then the digest.
        return Base64.getEncoder().encodeToString(("subject=" + subject.group(1) + "\ncsr-digest=" + digest + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
