/*
 * Checks that service discovery reads the provider directory from a JSON file in the app's data
 * directory and filters providers by service identifier, exact version and service type. The first
 * query runs before the file exists and must come back empty. A five-entry directory is then
 * written and the query is run again, so the second result only holds if discovery reads the file
 * again. ContextHolder is given the application context first, because the file is found under
 * that context's data dir.
 */
package blackberry.intune.appkineticsbridgelibrary.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import app.context.ContextHolder;

/** Service discovery gives the providers of a service id, version and type, from the directory file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BBDServiceDiscoveryTest {

    /**
     * Builds one directory entry whose identifier, name and address are all id, offering a single
     * service with the given version and numeric type.
     */
    private static String app(String id, String service, String version, int type) {
        return "{\"identifier\":\"" + id + "\",\"name\":\"" + id + "\",\"address\":\"" + id + "\",\"services\":"
                + "[{\"identifier\":\"" + service + "\",\"version\":\"" + version + "\",\"type\":" + type + "}]}";
    }

    @Test
    public void providersAreFilteredByServiceIdVersionAndType() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ContextHolder.getInstance().setContext(context);
        String mail = "com.solmetro.gdservice.send-email";
        // With no directory file yet, discovery yields an empty vector instead of failing.
        assertTrue(BBDServiceDiscovery.getServiceProvidersFor(mail, "1.0.0.0",
                BBDServiceType.GD_SERVICE_TYPE_APPLICATION).isEmpty());

        // Five entries: a full match, one with version "0.9", one with type 1, one offering
        // another service, and one with a server list whose second service matches. Only the first
        // and last pass the application filter.
        String directory = "[" + app("com.a.mail", mail, "1.0.0.0", 0) + "," + app("com.b.old", mail, "0.9", 0) + ","
                + app("com.c.server", mail, "1.0.0.0", 1) + "," + app("com.d.files", "com.solmetro.gdservice.transfer-file", "1.0.0.0", 0)
                + "," + "{\"identifier\":\"com.e.both\",\"address\":\"com.e.both\",\"servers\":[{\"server\":\"e.example\","
                + "\"port\":443}],\"services\":[{\"identifier\":\"x\",\"version\":\"1\",\"type\":0},{\"identifier\":\""
                + mail + "\",\"version\":\"1.0.0.0\",\"type\":0}]}]";
        Files.write(new File(context.getDataDir(), BBDApplicationService.FILE_NAME).toPath(),
                directory.getBytes(StandardCharsets.UTF_8));

        Vector<BBDServiceProvider> found = BBDServiceDiscovery.getServiceProvidersFor(mail, "1.0.0.0",
                BBDServiceType.GD_SERVICE_TYPE_APPLICATION);
        // Results keep file order, com.a.mail then com.e.both; the version, type and service-id
        // mismatches are all dropped.
        assertEquals(2, found.size());
        assertEquals("com.a.mail", found.get(0).getAddress());
        assertEquals("com.e.both", found.get(1).getAddress());
        // The servers array of the last entry becomes its server cluster, port 443 included.
        assertEquals(443, found.get(1).getServerCluster().get(0).port);
        // getServiceProviders applies no filter and returns all five entries.
        assertEquals(5, BBDServiceDiscovery.getServiceProviders().size());
        // The type 1 entry answers the server query, so type 1 matches GD_SERVICE_TYPE_SERVER and
        // type 0 matches the application type.
        assertEquals("com.c.server", BBDServiceDiscovery.getServiceProvidersFor(mail, "1.0.0.0",
                BBDServiceType.GD_SERVICE_TYPE_SERVER).get(0).getAddress());
    }
}
