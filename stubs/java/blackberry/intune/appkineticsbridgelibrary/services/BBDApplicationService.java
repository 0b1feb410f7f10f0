package blackberry.intune.appkineticsbridgelibrary.services;

import com.solmetro.gd.ndkproxy.GDLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.context.ContextHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Stand-in for the service directory, whose entries would come from the management server: the
 * apps of the enterprise, the ICC services each provides and their versions. Here they are read,
 * on each call, from the file {@code <app data dir>/service_directory.json} (Context.getDataDir()),
 * which a run or a test writes. No file gives an empty directory. The file is a JSON array of
 * providers:
 * <pre>
 * [{"identifier": "com.example.mail", "version": "1.0", "name": "Mail", "address": "com.example.mail",
 *   "servers": [{"server": "mail.example.com", "port": 443, "priority": 0}],
 *   "services": [{"identifier": "com.solmetro.gdservice.send-email", "version": "1.0.0.0", "type": 0}]}]
 * </pre>
 * "type" 0 is an application service, any other value a server service; "servers" may be left out.
 */
public final class BBDApplicationService {

    public static final String FILE_NAME = "service_directory.json";
    private static final String TAG = "BBDApplicationService";
    private static BBDApplicationService instance;

    public static synchronized BBDApplicationService getInstance() {
        if (instance == null) {
            instance = new BBDApplicationService();
        }
        return instance;
    }

    public Vector<BBDServiceProvider> getServiceProviders() {
        Vector<BBDServiceProvider> providers = new Vector<>();
        File file = new File(ContextHolder.getInstance().getContext().getDataDir(), FILE_NAME);
        if (!file.isFile()) {
            return providers;
        }
        try {
            JSONArray entries = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                JSONArray servers = entry.optJSONArray("servers");
                JSONArray services = entry.getJSONArray("services");
                Object[] serverCluster = new Object[servers == null ? 0 : servers.length()];
                for (int j = 0; j < serverCluster.length; j++) {
                    JSONObject server = servers.getJSONObject(j);
                    serverCluster[j] = new BBDAppServer(server.getString("server"), server.getInt("port"),
                            server.optInt("priority"));
                }
                Object[] details = new Object[services.length()];
                for (int j = 0; j < details.length; j++) {
                    JSONObject service = services.getJSONObject(j);
                    details[j] = new BBDServiceDetail(service.getString("identifier"), service.getString("version"),
                            service.getInt("type"));
                }
                providers.add(new BBDServiceProvider(entry.getString("identifier"), entry.optString("version"),
                        entry.optString("name"), entry.getString("address"), null, false, serverCluster, details));
            }
        } catch (IOException | JSONException e) {
            GDLog.DBGPRINTF(12, TAG, "cannot read " + file + ": " + e + "\n");
        }
        return providers;
    }

    /** The providers offering a service of this identifier, version and type. */
    public Vector<BBDServiceProvider> getServiceProvidersForService(String identifier, String version,
                                                                   BBDServiceType serviceType) {
        Vector<BBDServiceProvider> matching = new Vector<>();
        for (BBDServiceProvider provider : getServiceProviders()) {
            for (BBDServiceDetail service : provider.getServices()) {
                if (service.getIdentifier().equals(identifier) && service.getVersion().equals(version)
                        && service.getServiceType() == serviceType) {
                    matching.add(provider);
                    break;
                }
            }
        }
        return matching;
    }
}
