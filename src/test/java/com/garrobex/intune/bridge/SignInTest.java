/*
 * Drives sign-in from MainActivity's login button. The first test writes an account and appconfig
 * values to the file named by StandInSettings.PROPERTY, waits for the library's first state, then
 * taps login three times. The taps happen with no network, with no company portal registered, and
 * with the portal present. Only the last reaches the library, which builds a CSR from the config
 * and then fails for lack of delegate apps. The second test gets MainFragment's interactive
 * callback by reflection and checks that both an error and a null result restore the login prompt.
 * message reads the latest dialog's text.
 */
package com.garrobex.intune.bridge;

import static blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState.UnActivated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.intune.mam.StandInSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Sign-in through the ADAL and MAM stand-ins, with no secure app to delegate activation to. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signInEnrolsHandsTheCsrDataToTheLibraryAndEndsInNoDelegates() throws Exception {
        File settings = new File(app.getCacheDir(), "service.properties");
        // The Token and Deployment_* keys feed the certificate request. O, OU, L, C and ST become
        // subject fields and the account becomes the CN, as the log check at the end shows.
        Files.write(settings.toPath(), ("account=user@example.com\nappconfig.Token1=t1\nappconfig.Token2=t2\nappconfig.Deployment_O=Org\n"
                + "appconfig.Deployment_OU=Unit\nappconfig.Deployment_L=City\nappconfig.Deployment_C=US\nappconfig.Deployment_ST=State\n"
                + "appconfig.Token_Generation_Time=2024-01-01T00:00:00.000Z\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty(StandInSettings.PROPERTY, settings.getPath());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Polls at most 200 times at 50 ms, idling the main looper each pass, until the library is
        // UnActivated.
        for (int i = 0; i < 200 && BBDAppKineticsBridgeLibrary.getInstance().getLibraryActivationState() != UnActivated; i++) {
            Thread.sleep(50); // the library's first state follows the device ID, from a worker thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        View login = activity.findViewById(R.id.login);
        TextView status = activity.findViewById(R.id.status);

        // The current network info is kept so it can be put back after a null active network
        // simulates being offline.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, the tap stops at the no-network dialog.
        login.performClick();
        assertEquals(app.getString(R.string.no_network), message());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        login.performClick();
        // With a network but no portal, the dialog asks to install it; the format argument is the
        // portal's display-name string.
        assertEquals(app.getString(R.string.need_to_install, app.getString(R.string.intune_company_portal)), message());

        // An activity with a MAIN filter in the portal's package is enough for the app to treat
        // the portal as installed.
        ComponentName portal = new ComponentName("com.microsoft.windowsintune.companyportal", "portal.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(portal);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(portal, new IntentFilter(Intent.ACTION_MAIN));
        login.performClick();
        // Status is read straight after the click, before message() idles the looper, so it still
        // shows setting up. After the idle, the CSR error dialog is up and status is back to login
        // required.
        assertEquals(app.getString(R.string.setting_up), status.getText().toString());
        assertEquals(app.getString(R.string.error_csr_no_delegates), message());
        assertEquals(app.getString(R.string.login_required_to_edit), status.getText().toString());
        File log = new File(app.getCacheDir(), "library.log");
        // copyLogs writes the library log to the given path. The subject puts CN first, then OU,
        // O, L, ST, C, whatever order the keys have in the file.
        BBDAppKineticsBridgeLog.copyLogs(log.getPath());
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("CSR built for [CN=user@example.com,OU=Unit,O=Org,L=City,ST=State,C=US]"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFailedInteractiveSignInShowsTheLoginButtonAgain() throws Exception {
        // The portal is registered so the tap gets past the install check and reaches interactive
        // sign-in.
        ComponentName portal = new ComponentName("com.microsoft.windowsintune.companyportal", "portal.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(portal);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(portal, new IntentFilter(Intent.ACTION_MAIN));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // interactiveAuthCallback is private, so it is reached by reflection on the fragment found
        // by its simple-class-name tag; the generic cast is unchecked, hence the suppression.
        Method interactive = MainFragment.class.getDeclaredMethod("interactiveAuthCallback");
        interactive.setAccessible(true);
        AuthenticationCallback<AuthenticationResult> callback = (AuthenticationCallback<AuthenticationResult>)
                interactive.invoke(activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getSimpleName()));
        TextView status = activity.findViewById(R.id.status);

        activity.findViewById(R.id.login).performClick();
        // Each result is handed to the callback right after a tap, the way a real sign-in would
        // answer.
        callback.onError(new AuthenticationException(ADALError.NO_NETWORK_CONNECTION_POWER_OPTIMIZATION, "offline"));
        assertEquals(app.getString(R.string.login_required_to_edit), status.getText().toString());
        activity.findViewById(R.id.login).performClick();
        // A success carrying a null result counts as a failure too, and the status returns to
        // login required.
        callback.onSuccess(null);
        assertEquals(app.getString(R.string.login_required_to_edit), status.getText().toString());
    }

    /**
     * Idles the looper so pending dialogs show, then returns the latest dialog's message text, or
     * null when no dialog is showing.
     */
    private static String message() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
