/*
 * Lets the app and a SecurePeer exchange ICC traffic under Robolectric. The constructor registers
 * the peer's ICC service, which declares ICC version 2.6 and answers the ICC command action, along
 * with its ICC activity and a bound device-ID provider. step drains service starts aimed at the
 * peer into SecurePeer, delivers each intent the peer sends by briefly running GDIccService, runs
 * a pending IccActivity start, and then advances the main looper. signIn writes sign-in settings,
 * registers a launcher app, taps the main screen's login view and steps until activation reports
 * Done. An instance must be created after Robolectric has created the application, because the
 * field reads it.
 */
package launch;

import static blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState.Done;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;

import com.garrobex.intune.bridge.MainActivity;
import com.garrobex.intune.bridge.R;
import com.solmetro.gd.service.GDIccService;
import com.solmetro.gt.ndkproxy.icc.IccActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import peer.SecurePeer;

/**
 * The device's part for the peer stand-in (stubs/java/peer/SecurePeer): installs it in Robolectric's package manager
 * and carries intents between it and the app while the main looper runs.
 */
public final class PeerDevice {
    /**
     * Public so that callers can make the peer send files and can read what it received.
     */
    public final SecurePeer peer;
    private final Application app = RuntimeEnvironment.getApplication();

    public PeerDevice(String packageName) throws Exception {
        peer = new SecurePeer(app, packageName);
        ComponentName iccService = new ComponentName(packageName, SecurePeer.ICC_SERVICE);
        ServiceInfo service = shadowOf(app.getPackageManager()).addServiceIfNotPresent(iccService);
        service.metaData = new Bundle();
        // Stored as a float so that getBundleIccVersion reads it as ICC 2.6.
        service.metaData.putFloat("GD_ICC_VERSION", 2.6f);
        shadowOf(app.getPackageManager()).addIntentFilterForService(iccService, new IntentFilter("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, SecurePeer.ICC_ACTIVITY));
        // Binding the ICC service component returns the peer's device-ID provider, so ID lookups
        // reach the peer.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(iccService), iccService, peer.deviceIdProvider());
        peer.writeServiceDirectory();
    }

    /**
     * As a new user: the account and app config in the Intune stand-in, the Company Portal installed, the main
     * screen's Sign in; returns the main screen once activation through the peer is done.
     */
    public MainActivity signIn() throws Exception {
        // The settings go into a temp file whose path is published through the system property
        // below for the sign-in code to read.
        File settings = File.createTempFile("intune", ".properties");
        Files.write(settings.toPath(), ("account=user@example.com\nappconfig.Token1=t1\nappconfig.Token2=t2\nappconfig.Deployment_O=Org\n"
                + "appconfig.Deployment_OU=Unit\nappconfig.Deployment_L=City\nappconfig.Deployment_C=US\nappconfig.Deployment_ST=State\n"
                + "appconfig.Token_Generation_Time=2024-01-01T00:00:00.000Z\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("intune.standin.settings", settings.getPath());
        ComponentName portal = new ComponentName("com.microsoft.windowsintune.companyportal", "portal.Main");
        // Registering the package with an ACTION_MAIN filter makes it look installed and
        // launchable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(portal);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(portal, new IntentFilter(Intent.ACTION_MAIN));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling runs the work that creation posted, before the login tap.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.login).performClick();
        // Steps until the library reports Done, for up to 30 seconds of wall time.
        runUntil(() -> BBDAppKineticsBridgeLibrary.getInstance().getLibraryActivationState() == Done, 30);
        return activity;
    }

    /** Runs the main looper, passing intents both ways, until the condition holds or the seconds are up. */
    public boolean runUntil(BooleanSupplier condition, int seconds) throws Exception {
        // Wall-clock deadline. The condition is checked before every step, so one that already
        // holds returns true without stepping.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    public void step() throws Exception {
        // Drains every started service; intents for other packages are removed from the queue and
        // dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && peer.packageName.equals(intent.getComponent().getPackageName())) {
                peer.receive(intent);
            }
        }
        for (Intent intent : peer.takeOutgoing()) {
            // Marks the PendingIntent as created by the peer package, so the app sees the peer as
            // the sender of this intent.
            shadowOf((PendingIntent) intent.getParcelableExtra("GD_ICC_SYSTEM_BUNDLE")).setCreatorPackage(peer.packageName);
            // Create, bind and destroy deliver the intent once through a fresh service instance.
            Robolectric.buildService(GDIccService.class, intent).create().bind().destroy();
        }
        // Peeks first, so a start that is not this app's IccActivity stays queued; only a match is
        // consumed and run.
        Intent front = shadowOf(app).peekNextStartedActivity();
        if (front != null && IccActivity.class.getName().equals(front.getComponent().getClassName())
                && app.getPackageName().equals(front.getComponent().getPackageName())) {
            Robolectric.buildActivity(IccActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        }
        // 20 ms of looper time, then a short real sleep so work on other threads can move on
        // between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(5);
    }
}
