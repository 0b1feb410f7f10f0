/*
 * Robolectric tests that write a policy file, call SensorManager.applyPolicy, and check which
 * sensors are enabled, their poll timing, and the values recorded in the events file. AsyncTask
 * work runs inline and binding to ScanService returns a Robolectric-built instance. So an apply
 * followed by idling the main looper completes the bind and a collect pass. Each recorded event is
 * a tab-separated line whose second field is the key and third the JSON value, and the helpers
 * read these back per key. tearDown turns everything off after each test.
 */
package app.device.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.garrobex.security.mtd.policy.ServerPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import app.context.ContextHolder;
import config.AppSettings;
import security.scan.service.ScanService;

/** SensorManager.applyPolicy with the policy the stand-in server hands out, and what the sensors record. */
@RunWith(RobolectricTestRunner.class)
public class SensorManagerTest {
    /**
     * Gate for the data-collection sensor flags: without it the mDataCollection flags turn nothing
     * on, as the second policy of the first test shows.
     */
    private static final String DC = "mDataCollection.mDataCollectionEnabled=true";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sensor code reaches the app through this holder, and files() reads the files directory
        // from it.
        ContextHolder.getInstance().setContext(app);
        // Runs AsyncTask work on the calling thread, so results exist once the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Binding to ScanService returns this service's binder, so the bind in applyPolicy
        // succeeds under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanService.class),
                Robolectric.setupService(ScanService.class).onBind(null));
        // Each test starts with no recorded events.
        new File(files(), AppSettings.EVENTS_FILE).delete();
    }

    @After
    public void tearDown() throws IOException {
        // Disabling the whole policy stops the sensors and collection the test started.
        apply("mEnabled=false");
    }

    private File files() {
        return ContextHolder.getInstance().getContext().getFilesDir();
    }

    private void apply(String... policy) throws IOException {
        // One setting per line. The file is overwritten, so each apply replaces the whole policy
        // rather than adding to it.
        Files.write(new File(files(), ServerPolicy.POLICY_FILE).toPath(), Arrays.asList(policy));
        SensorManager.applyPolicy(app);
    }

    /** Applies the policy and lets the bind and the collect pass run. */
    private void run(String... policy) throws IOException {
        apply(policy);
        // Without idling, no events are recorded; apply alone is enough for tests that only check
        // which sensors are enabled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values recorded under the key, as JSON text. */
    private List<String> events(String key) throws IOException {
        List<String> values = new ArrayList<>();
        File file = new File(files(), AppSettings.EVENTS_FILE);
        // A missing file gives an empty list rather than an error.
        for (String line : file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList()) {
            // The limit of 3 keeps any tabs inside the JSON value in the third field.
            String[] parts = line.split("\t", 3);
            // Escaped slashes are undone so tests can match paths such as root + "/first".
            if (parts[1].equals(key)) values.add(parts[2].replace("\\/", "/"));
        }
        return values;
    }

    private static String last(List<String> values) {
        // Null when nothing was recorded, which fails an assertEquals against an expected value.
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    private static String enabled() {
        // The TreeSet sorts the names, so the expected strings list sensors alphabetically, not in
        // enum order.
        TreeSet<String> names = new TreeSet<>();
        for (SensorType type : SensorType.values()) {
            // A sensor counts as enabled when SensorManager holds an instance for its id.
            if (SensorManager.getEnabledSensor(type.getId()) != null) names.add(type.name());
        }
        return names.toString();
    }

    private static String timing(SensorType type) {
        // Works only for sensors that are PeriodicScanTask instances. The getters print as
        // doubles, hence "7.0/8.0".
        PeriodicScanTask sensor = (PeriodicScanTask) SensorManager.getEnabledSensor(type.getId());
        return sensor.getPollStart() + "/" + sensor.getPollInterval();
    }

    @Test
    public void policyTurnsOnSensorsWithTheirTiming() throws IOException {
        // Only the FILES and LIBRARIES flags are set, yet PROC_DATA and LOGS come on as well.
        // PROC_DATA takes the files timing 7/8 and LOGS the apps timing 9/10. The threads timing
        // is set without its flag, so THREADS stays off.
        apply("mEnabled=true", DC, "mDataCollection.mFilesSensorEnabled=true",
                "mDataCollection.mFilesSensorPollStart=7", "mDataCollection.mFilesSensorPollInterval=8",
                "mDataCollection.mAppsSensorPollStart=9", "mDataCollection.mAppsSensorPollInterval=10",
                "mDataCollection.mLibrariesSensorEnabled=true",
                "mDataCollection.mLibrariesSensorPollStart=3", "mDataCollection.mLibrariesSensorPollInterval=4",
                "mDataCollection.mThreadsSensorPollStart=5", "mDataCollection.mThreadsSensorPollInterval=6");
        assertEquals("[FILES_SENSOR, LIBRARIES_SENSOR, LOGS_SENSOR, PROC_DATA_SENSOR]", enabled());
        assertEquals("7.0/8.0", timing(SensorType.FILES_SENSOR));
        assertEquals("7.0/8.0", timing(SensorType.PROC_DATA_SENSOR));
        assertEquals("9.0/10.0", timing(SensorType.LOGS_SENSOR));
        assertEquals("3.0/4.0", timing(SensorType.LIBRARIES_SENSOR));

        // MiTM detection turns on networking and certificates, data collection flags need DC
        apply("mEnabled=true", "mMiTMDetection.mEnabled=true", "mDataCollection.mBatterySensorEnabled=true",
                "mDataCollection.mCertificateSensorPollStart=1", "mDataCollection.mCertificateSensorPollInterval=2");
        assertEquals("[CA_CERTIFICATES_SENSOR, NETWORKING_SENSOR]", enabled());
        assertEquals("1.0/2.0", timing(SensorType.CA_CERTIFICATES_SENSOR));

        // Sideload detection alone brings in the identity and applications sensors.
        apply("mEnabled=true", "mApkSideload.mSideloadEnabled=true");
        assertEquals("[ANALYTICS_IDENTITY, APPLICATIONS_SENSOR]", enabled());
        // Adding safe Wi-Fi to APK detection adds networking to that pair.
        apply("mEnabled=true", "mApk.mEnabled=true", "mSafeWiFi.mEnabled=true");
        assertEquals("[ANALYTICS_IDENTITY, APPLICATIONS_SENSOR, NETWORKING_SENSOR]", enabled());
        // The device-security flag shows up as DYNAMICS_INTEGRITY_SENSOR.
        apply("mEnabled=true", DC, "mDataCollection.mThreadsSensorEnabled=true", "mDataCollection.mPropertiesSensorEnabled=true",
                "mDataCollection.mDeviceSecuritySensorEnabled=true", "mDataCollection.mBatterySensorEnabled=true");
        assertEquals("[BATTERY_SENSOR, DYNAMICS_INTEGRITY_SENSOR, SYSTEM_PROPERTIES_SENSOR, THREADS_SENSOR]", enabled());
        // An enabled policy with no features turns off every sensor the previous apply left on.
        apply("mEnabled=true");
        assertEquals("[]", enabled());
    }

    @Test
    public void policyFromAScreenStopsCollectingThatTheAppBound() throws IOException {
        // Uses run rather than apply, so the app's bind to the scan service actually completes.
        run("mEnabled=true", DC, "mDataCollection.mBatterySensorEnabled=true");
        assertTrue(SensorManager.isCollecting());
        Files.write(new File(files(), ServerPolicy.POLICY_FILE).toPath(), Collections.singletonList("mEnabled=false"));
        SensorManager.applyPolicy(new ContextWrapper(app) {
            @Override
            public void unbindService(ServiceConnection connection) {
                throw new IllegalArgumentException("Service not registered"); // bound through another context
            }
        });
        // applyPolicy must get past the failing unbind and still stop collection.
        assertFalse(SensorManager.isCollecting());
    }

    @Test
    public void identitySensorRecordsDeviceTypeAndLocationState() throws IOException {
        // The device name is set on Build; the identity sensor derives the device type checked
        // below from it.
        ShadowBuild.setDevice("kevin_cheets");
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        run("mEnabled=true", DC, "mDataCollection.mAnalyticsIdentityEnabled=true");
        assertEquals("chromeOSDevice", last(events("androidDeviceType")));
        // Location state is recorded as numeric text, "0" here after turning it off on the shadow
        // LocationManager.
        assertEquals("0", last(events("locationServicesEnabled")));
    }

    private void battery(int level, int status) {
        // Sticky, so a receiver that registers later still gets the latest state. A scale of 100
        // makes level 45 read as 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batterySensorRecordsLevelStateAndPlugging() throws Exception {
        String[] policy = {"mEnabled=true", DC, "mDataCollection.mBatterySensorEnabled=true"};
        run(policy);
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The level is recorded as level / scale: 45 / 100 = 0.45.
        assertEquals("0.45", last(events("batteryLevel")));
        assertEquals("discharging", last(events("batteryState")));
        Thread.sleep(5); // the charger is in, the sticky status still says discharging
        // Power-connected overrides the sticky discharging status and records plugged.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("plugged", last(events("batteryState")));

        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        Thread.sleep(5); // a state change in the millisecond of the last send is not sent
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // Full status with the charger in is still recorded as plugged, not as full.
        assertEquals("plugged", last(events("batteryState")));

        // suspended: collection stops, a battery change records nothing
        apply(policy[0], policy[1], policy[2], "suspended=true");
        // Taken before the change, so an unchanged count after it shows the receiver no longer
        // records.
        int recorded = events("batteryLevel").size();
        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(recorded, events("batteryLevel").size());
    }

    @Test
    public void applicationsSensorRecordsInstalledAndRemovedPackages() throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.sensed";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Installed on the shadow package manager before the first collect pass, so that pass
        // lists it.
        shadowOf(app.getPackageManager()).installPackage(info);
        run("mEnabled=true", DC, "mDataCollection.mAppsSensorEnabled=true");
        assertTrue(events("applications").get(0).contains("\"applicationPackage\":\"com.example.sensed\""));

        shadowOf(app.getPackageManager()).deletePackage(info.packageName);
        // The package: URI carries the removed package name that the event is checked for.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + info.packageName)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events("applicationsRemoved").get(0).contains("com.example.sensed"));
    }

    @Test
    public void processSensorsReadThreadsAndLibrariesOfTheProcess() throws IOException {
        // The JVM's real pid goes to ShadowProcess, so the sensors read this process's own threads
        // and libraries. That is why libjvm.so is expected below.
        int pid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(pid);
        run("mEnabled=true", DC, "mDataCollection.mThreadsSensorEnabled=true", "mDataCollection.mLibrariesSensorEnabled=true");
        assertTrue(events("applicationThreads").get(0).contains("\"applicationThreadID\":" + pid + ","));
        assertTrue(events("dynamicLibraries").get(0).contains("\"dynamicLibraryName\":\"libjvm.so\""));
    }

    @Test
    public void networkingSensorRecordsNetworkTypes() throws IOException {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        // The active network has only an Ethernet transport, so the connectivity list starts with
        // "ethernet".
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        run("mEnabled=true", DC, "mDataCollection.mNetworkingSensorEnabled=true");
        assertTrue(last(events("networkConnectivityChange")).startsWith("[\"ethernet\""));
    }

    @Test
    public void networkingSensorRecordsWifiDetailsWithoutNetworkInfo() throws IOException {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network wifi = manager.getActiveNetwork();
        // With the network registered without NetworkInfo, the sensor must still produce Wi-Fi
        // details.
        shadowOf(manager).addNetwork(wifi, null); // its network info is already gone
        shadowOf(manager).setLinkProperties(wifi, new LinkProperties());
        run("mEnabled=true", DC, "mDataCollection.mNetworkingSensorEnabled=true");
        assertTrue(last(events("networkDetails")).contains("\"wifiFailover\":0"));
    }

    @Test
    public void networkingSensorListsNetworksWithoutADefaultOne() throws IOException {
        // With no default network active, the sensor still lists the shadow's mobile and Wi-Fi
        // networks, in that order.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        run("mEnabled=true", DC, "mDataCollection.mNetworkingSensorEnabled=true");
        assertEquals("[\"mobile\",\"wifi\"]", last(events("networkConnectivityChange")));
    }

    @Test
    public void fileScannerRecordsFilesThenAddedOnes() throws Exception {
        // A temporary directory with one file, so the scanned file list is known.
        File root = Files.createTempDirectory("scanned").toFile();
        Files.write(new File(root, "first").toPath(), "1".getBytes());
        FileScanner scanner = FileScanner.getInstance();
        scanner.start(app);
        // Set after start and before the first collect, which then scans only this directory.
        scanner.scanRoots = new ArrayList<>(Collections.singletonList(root.getPath()));
        scanner.collect();
        // collect gathers the files and report writes them; the first report records the full list
        // under "files".
        scanner.report();
        assertTrue(events("files").get(0).contains(root.getPath() + "/first"));

        Files.write(new File(root, "second").toPath(), "2".getBytes());
        scanner.collect();
        scanner.report();
        // The second pass reports only the new file, under "filesAdded", and writes no second full
        // list.
        assertTrue(events("filesAdded").get(0).contains(root.getPath() + "/second"));
        assertEquals(1, events("files").size());
        scanner.stop(app);
    }

    @Test
    public void fileScannerStartsWithAnUnmountedVolume() throws Exception {
        FileScanner scanner = FileScanner.getInstance();
        scanner.start(new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{app.getExternalFilesDir(null), null}; // the second volume is unmounted
            }
        });
        // The null entry for the unmounted volume is skipped, leaving only the mounted external
        // directory.
        assertEquals(1, scanner.externalDirs.size());
        scanner.stop(app);
    }
}
