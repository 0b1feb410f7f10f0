/*
 * Runs the sign-in screen that takes the user from Intune sign-in through MAM enrollment to a
 * ready AppKinetics bridge, showing each step through the State enum and three views. A login
 * click or the AUTHORIZATION_NEEDED intent extra posts to a main-looper handler, which starts an
 * interactive ADAL prompt only when the static authInProgress gate is clear. A stored user id
 * instead triggers a silent token request at creation. Successful results store the token in
 * IntuneStateListener and enroll the account with MAM. Bridge progress arrives as local broadcasts
 * handled by StateReceiver, and a MAM AUTHORIZATION_NEEDED notification resets everything and
 * shows a restart dialog.
 */
package com.garrobex.intune.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary;
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.dialog.AuthorizationNeededDialog;
import com.garrobex.intune.bridge.appkinetics.AppKineticsBridgeManager;
import com.garrobex.intune.bridge.appkinetics.BridgeStateListener;
import com.garrobex.intune.bridge.appkinetics.IntuneStateListener;
import com.garrobex.intune.bridge.preference.PrefActivity;
import com.garrobex.intune.bridge.preference.PrefsHelper;
import com.garrobex.intune.bridge.utils.AppType;
import com.garrobex.intune.bridge.utils.BridgeUtils;
import com.garrobex.intune.bridge.utils.CrashLogger;
import com.garrobex.intune.bridge.utils.DialogLauncher;
import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiver;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.client.support.v4.app.MAMFragment;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainFragment extends MAMFragment implements BridgeStateListener {

  /**
   * Intent extra read in onMAMResume; when true it is set back to false on the intent before auth
   * starts, so the same intent triggers auth only once.
   */
  public static final String AUTHORIZATION_NEEDED = "AUTHORIZATION_NEEDED";
  /**
   * Bundle key under which the current State is saved in onMAMSaveInstanceState and read back in
   * onMAMCreateView.
   */
  private static final String STATE_KEY = "APP_STATE";
  /**
   * Request code for PrefActivity; an OK result for it closes the whole task in
   * onMAMActivityResult.
   */
  private static final int REQUEST_SETTINGS = 101;
  /**
   * The handler never checks msg.what, so any message sent to it runs the same gate check and
   * prompt.
   */
  private static final int MSG_RETRY_AUTH = 1;
  /**
   * Static, so all instances of this fragment share one gate. It is set when an interactive prompt
   * starts and cleared by resetState, a successful interactive result or a retry.
   */
  private static AtomicBoolean authInProgress = new AtomicBoolean();
  private static final String TAG = MainFragment.class.getSimpleName();
  /**
   * Registered in onMAMCreate and unregistered in onMAMDestroy.
   */
  private MAMBroadcastReceiver stateReceiver;
  private Button loginButton;
  private ProgressBar progressBar;
  private TextView statusText;
  /**
   * Set by either auth callback before enrollMam runs, which dereferences it without a null check.
   */
  private AuthenticationResult authResult;
  private AuthenticationContext authContext;
  /**
   * Created in onMAMCreate, before the silent request whose callbacks post to it.
   */
  private Handler handler;
  /**
   * Current screen state; starts at INIT, is saved across recreation and is written even while no
   * views exist.
   */
  private State state = State.INIT;
  /**
   * Set when the no-delegates error arrives after the fragment state is saved, because a dialog
   * cannot be shown then; onMAMResume shows it and showNoDelegatesError clears the flag.
   */
  private boolean csrErrorPending = false;
  /**
   * Registered only between onMAMResume and onMAMPause, so enrollment results are handled only
   * while the fragment is resumed.
   */
  private MAMNotificationReceiver enrollmentReceiver = notification -> onEnrollmentNotification(notification);

  public MainFragment() {
    BBDAppKineticsBridgeLog.detail(TAG + ": MainFragment: ");
  }

  /**
   * Clears the user and MAM account first, then hands the token kept by IntuneStateListener to
   * MAM, then asks the user to restart.
   */
  private void restartApp() {
    resetState();

    String token = IntuneStateListener.getInstance().getAuthToken();
    updateMamToken(token);
    new AuthorizationNeededDialog().show(getFragmentManager(), "restart app");
  }

  /**
   * Interactive auth needs both a network and an installed Company Portal; each missing one shows
   * its own dialog instead.
   */
  private void onLoginClicked(View view) {
    FragmentActivity context = getActivity();
    if (BridgeUtils.isNetworkAvailable(context)) {
      AppType appToLaunch = AppType.COMPANY_PORTAL;
      if (BridgeUtils.hasActivityFor(context, appToLaunch)) {
        startIntuneAuth();
      } else {
        DialogLauncher.showAppStoreDialog(context, appToLaunch, R.string.need_to_install);
      }
    } else {
      DialogLauncher.showMessageDialog(context, R.string.no_network, false);
    }
  }

  /**
   * The field is stored before the view check, so calls made before onMAMCreateView, such as
   * resetState in onMAMCreate, still record the state; onMAMCreateView then derives or restores
   * it.
   */
  private void setState(State state) {
    BBDAppKineticsBridgeLog.detail(TAG + ": setState: " + state);

    this.state = state;
    if (loginButton == null || progressBar == null || statusText == null) {
      return;
    }

    // Only INIT shows the login button; the two auth states show the progress bar with different
    // text, and StateReceiver may overwrite that text right after.
    switch (state) {
      case INIT:
        loginButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setText(R.string.login_required_to_edit);
        break;

      case INTUNE_AUTH:
        loginButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(R.string.setting_up);
        break;

      case APP_KINETICS_AUTH:
        loginButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(R.string.working_on_it);
        break;

      case READY:
        loginButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setText(R.string.ready);

        // Runs every time READY is entered, including on restore from a saved bundle.
        CrashLogger.install(BridgeApp.getAppContext());
    }
  }

  /**
   * Shows the EULA only until it is accepted, replacing the main frame and adding to the back
   * stack.
   */
  private void showEula() {
    FragmentActivity activity = getActivity();
    if (!PrefsHelper.isEulaAccepted(activity)) {
      BBDAppKineticsBridgeLog.detail(TAG + ": showEula true");
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      // the EULA is already on screen
      if (fragmentManager.findFragmentById(R.id.frame_layout) instanceof EulaFragment) {
        return;
      }
      EulaFragment newFragment = new EulaFragment();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.replace(R.id.frame_layout, newFragment, EulaFragment.class.getSimpleName());
      fragmentTransaction.addToBackStack(null);
      fragmentTransaction.commit();
    }
  }

  /**
   * Clears the pending flag so onMAMResume does not show the dialog again.
   */
  private void showNoDelegatesError() {
    FragmentActivity activity = getActivity();
    DialogLauncher.showMessageDialog(activity, R.string.error_csr_no_delegates, false);
    csrErrorPending = false;
  }

  /**
   * Clears stale state first when MAM has a primary user but no user id is stored. The prompt is
   * started through the handler rather than directly, so it passes the authInProgress gate; if a
   * prompt is already running, the message does nothing.
   */
  private void startIntuneAuth() {
    BBDAppKineticsBridgeLog.detail(TAG + ": initIntuneAuth: ");

    if (isReauthRequired()) {
      resetState();
    }

    setState(State.INTUNE_AUTH);
    AppKineticsBridgeManager.getInstance().applyNocOverride();
    handler.sendEmptyMessage(MSG_RETRY_AUTH);
  }

  /**
   * Opens the gate first so a later login can prompt again, then returns the UI to INIT and drops
   * both the stored user id and the MAM account.
   */
  private void resetState() {
    authInProgress.set(false);
    setState(State.INIT);
    PrefsHelper.setUserId(getContext(), null);
    BridgeUtils.unregisterAccount();
  }

  /**
   * Does nothing when the MAM enrollment manager is unavailable or the token is null.
   */
  private void updateMamToken(String token) {
    MAMEnrollmentManager enrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);
    if (enrollmentManager != null) {
      if (token != null) {
        enrollmentManager.updateToken(
            getPrimaryUser(),
            PrefsHelper.getUserId(getContext()),
            getResources().getString(R.string.intune_resource),
            token);
      }
    }
  }

  /**
   * PromptBehavior.Always forces the sign-in UI even when a cached token exists; the result
   * reaches interactiveAuthCallback only because onMAMActivityResult forwards activity results to
   * authContext.
   */
  private void startInteractiveAuth() {
    String clientId = getString(R.string.intune_client_id);
    String redirectUri = getString(R.string.intune_redirect_uri);
    String resource = getString(R.string.intune_resource);

    // This call needs authContext, so it must not run before onMAMCreate.
    authContext.acquireToken(getActivity(), resource, clientId, redirectUri, PromptBehavior.Always, interactiveAuthCallback());
  }

  /**
   * Three cases: enrolled with a MAM primary user refreshes CSR data; enrolled without a primary
   * user unregisters and re-registers the account; not enrolled registers it. The enrollment
   * result comes back later through onEnrollmentNotification.
   */
  private void enrollMam() {
    MAMEnrollmentManager enrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);
    if (enrollmentManager.getRegisteredAccountStatus(authResult.getUserInfo().getDisplayableId()) ==
        MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED) {
      BBDAppKineticsBridgeLog.detail(TAG + ": enrollMAM: user already enrolled");

      String userId = getPrimaryUser();
      if (userId != null) {
        IntuneStateListener.getInstance().refreshCsrData();
      } else {
        // Perform Enrollment
        enrollmentManager.unregisterAccountForMAM(authResult.getUserInfo().getDisplayableId());
        enrollmentManager.registerAccountForMAM(authResult.getUserInfo().getDisplayableId(), authResult.getUserInfo().getUserId(), authResult.getTenantId());
      }
    } else {
      BBDAppKineticsBridgeLog.detail(TAG + ": enrollMAM: initiating user enrollment");

      // Perform MAM Enrollment
      enrollmentManager.registerAccountForMAM(authResult.getUserInfo().getDisplayableId(), authResult.getUserInfo().getUserId(), authResult.getTenantId());
    }
  }

  /**
   * Each failure path clears the gate, either through resetState or directly before a retry;
   * success clears it only after enrollMam.
   */
  private AuthenticationCallback<AuthenticationResult> interactiveAuthCallback() {
    return new AuthenticationCallback<AuthenticationResult>() {
      @Override
      public void onError(Exception e) {
        BBDAppKineticsBridgeLog.detail(TAG + ": getAuthInteractiveCallback: " + e);
        // Only AuthenticationException carries an ADAL error code; any other exception type goes
        // straight to resetState.
        if (e instanceof AuthenticationException) {
          ADALError reason = ((AuthenticationException) e).getCode();

          // A cancelled prompt returns to INIT, so the login button is shown again.
          if (reason == ADALError.AUTH_FAILED_CANCELLED) {
            BBDAppKineticsBridgeLog.detail(TAG + ": getAuthInteractiveCallback: user cancelled auth");
            resetState();
          } else if ((reason == ADALError.AUTH_FAILED_NO_TOKEN) && (state != State.INIT)) {
            // retry interactive auth to obtain the Intune auth token; the gate is opened first
            authInProgress.set(false);
            handler.sendEmptyMessage(MSG_RETRY_AUTH);
          } else if (reason == ADALError.NO_NETWORK_CONNECTION_POWER_OPTIMIZATION) {
            BBDAppKineticsBridgeLog.detail(TAG + ": getAuthInteractiveCallback: " + reason);
            // This and every other failure return to INIT and clear the gate, so the user can sign
            // in again.
            resetState();
          } else {
            resetState();
          }
        } else {
          resetState();
        }
      }

      @Override
      public void onSuccess(AuthenticationResult authenticationResult) {
        // An incomplete result returns to INIT and clears the gate, so the user can sign in again.
        // Unlike the silent path, the interactive path does not retry.
        if (authenticationResult == null
            || TextUtils.isEmpty(authenticationResult.getAccessToken())
            || authenticationResult.getStatus() != AuthenticationResult.AuthenticationStatus.Succeeded) {
          BBDAppKineticsBridgeLog.detail(TAG + ": onSuccess: interactive failed");
          resetState();
          return;
        }
        // From here the result is known to be complete, with a non-empty access token.
        BBDAppKineticsBridgeLog.detail(TAG + ": getAuthInteractiveCallback: successful auth: " + authenticationResult.getExpiresOn());
        authResult = authenticationResult;
        // Kept in the singleton so restartApp and the silent error path can hand it to MAM later.
        IntuneStateListener.getInstance().setAuthToken(authResult.getAccessToken());
        // Storing the user id lets onMAMCreate try silent auth next time and keeps
        // isReauthRequired false.
        PrefsHelper.setUserId(getContext(), authenticationResult.getUserInfo().getUserId());
        if (isAuthorizationNeeded(authenticationResult)) {
          BBDAppKineticsBridgeLog.info(TAG + ": getAuthInteractiveCallback: authorization needed: ");
          updateMamToken(authenticationResult.getAccessToken());
        }
        enrollMam();

        // The gate opens only after enrollment has been requested, so a second prompt cannot start
        // in between.
        authInProgress.set(false);
      }
    };
  }

  /**
   * Used only at creation with a stored user id. Unlike the interactive callback, it never calls
   * resetState and never touches the gate, so failures either fall back to an interactive prompt
   * or leave the state as it is.
   */
  private AuthenticationCallback<AuthenticationResult> silentAuthCallback() {
    return new AuthenticationCallback<AuthenticationResult>() {
      @Override
      public void onError(Exception e) {
        BBDAppKineticsBridgeLog.detail(TAG + ": getAuthSilentCallback: " + e);
        if (e instanceof AuthenticationException) {
          ADALError reason = ((AuthenticationException) e).getCode();
          // Refresh needed a prompt, so MAM gets the last stored token instead; other ADAL codes
          // are only logged.
          if (reason == ADALError.AUTH_REFRESH_FAILED_PROMPT_NOT_ALLOWED) {
            updateMamToken(IntuneStateListener.getInstance().getAuthToken());
          } else if (reason == ADALError.NO_NETWORK_CONNECTION_POWER_OPTIMIZATION) {
            BBDAppKineticsBridgeLog.detail(TAG + ": getAuthSilentCallback: " + reason);
          }
        } else {
          // A failure that is not an ADAL exception falls back to the interactive prompt through
          // the handler.
          handler.sendEmptyMessage(MSG_RETRY_AUTH);
        }
      }

      @Override
      public void onSuccess(AuthenticationResult authenticationResult) {

        // An incomplete silent result also falls back to the interactive prompt.
        if (authenticationResult == null
            || TextUtils.isEmpty(authenticationResult.getAccessToken())
            || authenticationResult.getStatus() != AuthenticationResult.AuthenticationStatus.Succeeded) {
          BBDAppKineticsBridgeLog.detail(TAG + ": getAuthSilentCallback: silent acquire failed");
          handler.sendEmptyMessage(MSG_RETRY_AUTH);
          return;
        }
        BBDAppKineticsBridgeLog.detail(TAG + ": getAuthSilentCallback: successful auth: " + authenticationResult.getExpiresOn());
        // The user id is already stored in this path, so only the token and enrollment are
        // updated.
        authResult = authenticationResult;
        IntuneStateListener.getInstance().setAuthToken(authResult.getAccessToken());
        if (isAuthorizationNeeded(authResult)) {
          BBDAppKineticsBridgeLog.info(TAG + ": getAuthSilentCallback: authorization needed: ");
          updateMamToken(authResult.getAccessToken());
        }
        enrollMam();
      }
    };
  }

  /**
   * May return null when MAM has no primary user; callers check for that.
   */
  private String getPrimaryUser() {
    return MAMComponents.get(MAMUserInfo.class).getPrimaryUser();
  }

  /**
   * True only when no user id is stored but MAM still reports a primary user, for example an empty
   * stored id with a non-empty primary user.
   */
  private boolean isReauthRequired() {
    FragmentActivity activity = getActivity();
    return TextUtils.isEmpty(PrefsHelper.getUserId(activity)) && !TextUtils.isEmpty(getPrimaryUser());
  }

  /**
   * Always returns false. restartApp is run on the UI thread because it changes views and shows a
   * dialog.
   */
  private boolean onEnrollmentNotification(MAMNotification notification) {
    if (notification instanceof MAMEnrollmentNotification) {
      MAMEnrollmentManager.Result result = ((MAMEnrollmentNotification) notification).getEnrollmentResult();
      if (result == MAMEnrollmentManager.Result.AUTHORIZATION_NEEDED) {
        BBDAppKineticsBridgeLog.info(TAG + ": enrollMAM: user already enrolled, but authorisation needed, requeting for update token");
        getActivity().runOnUiThread(() -> restartApp());
      }
    }
    return false;
  }

  @Override
  public void onBridgeStateChanged(BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState state) {
    BBDAppKineticsBridgeLog.detail(TAG + ": onStateChanged: " + state);
  }

  @Override
  public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
    super.onMAMActivityResult(requestCode, resultCode, data);

    BBDAppKineticsBridgeLog.detail(TAG
        + String.format(Locale.US, ": onMAMActivityResult: requestCode %d | resultCode %d | %s", requestCode, resultCode, data));

    Activity activity = getActivity();
    if ((requestCode == REQUEST_SETTINGS) && (activity != null) && (resultCode == Activity.RESULT_OK)) {
      activity.finishAffinity();
    } else if (authContext != null) {
      authContext.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onMAMCreate(Bundle savedInstanceState) {
    super.onMAMCreate(savedInstanceState);

    BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreate: " + savedInstanceState);

    setHasOptionsMenu(true);

    FragmentActivity activity = getActivity();
    String authority = getString(R.string.intune_authority);

    // The third argument turns authority validation off.
    authContext = new AuthenticationContext(activity, authority, false);

    handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        Activity activity = getActivity();
        // Drops the request while the activity is gone or finishing; the gate stays clear, so a
        // later message can still start a prompt.
        if (activity == null || activity.isFinishing()) {
          // bail!
          return;
        }

        // The compare-and-set lets only one caller through until the gate is cleared, so repeated
        // messages cannot stack prompts.
        if (authInProgress.compareAndSet(false, true)) {
          startInteractiveAuth();
        }
      }
    };

    String userId = PrefsHelper.getUserId(activity);
    // Runs before any view exists, so setState only records INIT here.
    if (isReauthRequired()) {
      resetState();
    } else if (!TextUtils.isEmpty(userId)) {
      // try silent auth
      String clientId = getString(R.string.intune_client_id);
      String resource = getString(R.string.intune_resource);

      authContext.acquireTokenSilentAsync(resource, clientId, userId, silentAuthCallback());
    }

    stateReceiver = new StateReceiver();
    FragmentActivity hostActivity = getActivity();
    // Fails fast if the fragment is not attached, since the broadcast manager needs a context.
    Objects.requireNonNull(hostActivity);
    // This receiver is unregistered in onMAMDestroy. It is registered before addListener, which
    // broadcasts the queued states at once.
    LocalBroadcastManager.getInstance(hostActivity)
        .registerReceiver(stateReceiver, new IntentFilter(AppKineticsBridgeManager.STATE_ACTION));

    AppKineticsBridgeManager.getInstance().addListener(this);
  }

  @Override
  public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onMAMCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_main, menu);
  }

  @Override
  public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    BBDAppKineticsBridgeLog.detail(TAG + ": onMAMCreateView: " + savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_main, container, false);

    // Login button
    loginButton = (Button) view.findViewById(R.id.login);
    loginButton.setOnClickListener(this::onLoginClicked);

    // Progress bar
    progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

    // Status text area
    statusText = (TextView) view.findViewById(R.id.status);

    // If the state did not survive the previous run, derive it
    if (savedInstanceState == null) {
      // For example, a primary user with activation Done gives READY, and a primary user with
      // activation pending while the state is still INIT gives APP_KINETICS_AUTH.
      BBDAppKineticsBridgeLibrary appKineticsClient =
          BBDAppKineticsBridgeLibrary.getInstance();
      BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState appKineticsState =
          appKineticsClient.getLibraryActivationState();

      String userId = getPrimaryUser();
      if ((userId != null)
          && (appKineticsState == BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryActivationState.Done)) {
        // all done
        setState(State.READY);
      } else if ((userId != null) && (state == State.INIT)) {
        setState(State.APP_KINETICS_AUTH);
      } else {
        // Otherwise, reset
        setState(State.INIT);
      }
    } else {
      // Otherwise, set it back to what it was
      State savedState = (State) savedInstanceState.getSerializable(STATE_KEY);
      // Restores whichever of the four states was saved, re-applying its visibility and text.
      setState(savedState);
    }

    return view;
  }

  @Override
  public void onMAMDestroy() {
    super.onMAMDestroy();

    BBDAppKineticsBridgeLog.detail(TAG + ": onMAMDestroy: ");

    AppKineticsBridgeManager.getInstance().removeListener(this);

    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
  }

  @Override
  public void onMAMPause() {
    super.onMAMPause();
    MAMComponents.get(MAMNotificationReceiverRegistry.class)
        .unregisterReceiver(enrollmentReceiver, MAMNotificationType.MAM_ENROLLMENT_RESULT);
  }

  @Override
  public void onMAMResume() {
    super.onMAMResume();

    if (state == State.INTUNE_AUTH) {
      setState(State.APP_KINETICS_AUTH);
    }

    if (csrErrorPending) {
      showNoDelegatesError();
    } else if (state == State.READY) {
      showEula();
    }

    Activity activity = getActivity();
    if (activity != null) {
      // The flag is read and then marked done, so the restart branch can run only on the very
      // first resume.
      boolean firstTime = PrefsHelper.isFirstTimeSetup(activity);
      PrefsHelper.markFirstTimeSetupDone(activity);

      if (isReauthRequired() && firstTime) {
        // A first run with a MAM primary user but no stored id restarts the app instead of reading
        // intent extras.
        BridgeUtils.restartApp(activity, false);
      } else {
        // check for intent-extras
        Intent intent = activity.getIntent();
        if (intent != null) {
          // authorization required
          if (intent.getBooleanExtra(AUTHORIZATION_NEEDED, false)) {
            intent.putExtra(AUTHORIZATION_NEEDED, false);
            startIntuneAuth();
          }
        }
      }
    }

    MAMComponents.get(MAMNotificationReceiverRegistry.class)
        .registerReceiver(enrollmentReceiver, MAMNotificationType.MAM_ENROLLMENT_RESULT);
  }

  @Override
  public void onMAMSaveInstanceState(Bundle outState) {
    // Save the app state
    outState.putSerializable(STATE_KEY, state);
    super.onMAMSaveInstanceState(outState);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.settings) {
      Intent intent = new Intent(getActivity(), PrefActivity.class);
      startActivityForResult(intent, REQUEST_SETTINGS);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * True only when MAM reports AUTHORIZATION_NEEDED for the result's displayable id; callers then
   * hand the new token to MAM.
   */
  public boolean isAuthorizationNeeded(AuthenticationResult authenticationResult) {
    MAMEnrollmentManager enrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);
    MAMEnrollmentManager.Result status = enrollmentManager.getRegisteredAccountStatus(authenticationResult.getUserInfo().getDisplayableId());
    return (status != null) && (status == MAMEnrollmentManager.Result.AUTHORIZATION_NEEDED);
  }

  /**
   * INIT shows login; INTUNE_AUTH and APP_KINETICS_AUTH show progress; READY shows neither and
   * installs the crash logger.
   */
  enum State {
    INIT, INTUNE_AUTH, APP_KINETICS_AUTH, READY;
  }

  /**
   * Maps each bridge library state from the "APP_KINETICS_STATE" extra onto a screen state. For
   * progress states the status text is set after setState, because setState writes its own default
   * text.
   */
  private class StateReceiver extends MAMBroadcastReceiver {
    @Override
    public void onMAMReceive(Context context, Intent intent) {
      BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState state =
          (BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState) intent.getSerializableExtra("APP_KINETICS_STATE");

      BBDAppKineticsBridgeLog.detail(TAG + String.format(": onMAMReceive: state %s", state));

      switch (state) {
        case BBDAppKineticsLibrary_Progress_RequestingActivationDelegate:
          setState(State.APP_KINETICS_AUTH);
          statusText.setText(R.string.still_working_on_it);
          break;

        case BBDAppKineticsLibrary_Progress_RequestingCertificate:
          setState(State.APP_KINETICS_AUTH);
          statusText.setText(R.string.almost_ready);
          break;

        case BBDAppKineticsLibrary_Progress_RegisteringServices:
          setState(State.APP_KINETICS_AUTH);
          statusText.setText(R.string.finishing_up);
          break;

        // The bridge needs certificate data, so the flow returns to INIT for a new login.
        case BBDAppKineticsLibrary_Progress_CertificateDataRequired:
          resetState();
          break;

        case BBDAppKineticsLibrary_Progress_Ready:
          setState(State.READY);
          FragmentActivity activity = getActivity();
          FragmentManager fragmentManager = activity.getSupportFragmentManager();
          // When the state is already saved the EULA waits; onMAMResume shows it because the state
          // is READY by then.
          if (!fragmentManager.isStateSaved()) {
            showEula();
          }
          break;

        // This case has no break, so after its dialog handling it falls through to the generic
        // error case below, which logs and resets again.
        case BBDAppKineticsLibrary_Error_CSRNoDelegates:
          BBDAppKineticsBridgeLog.detail(TAG + ": error state : " + state);
          resetState();
          activity = getActivity();
          fragmentManager = activity.getSupportFragmentManager();
          // Showing a dialog after the state is saved is not allowed, so the error is deferred to
          // onMAMResume through csrErrorPending.
          if (fragmentManager.isStateSaved()) {
            csrErrorPending = true;
          } else {
            showNoDelegatesError();
          }
          // fall through

        // generic fall-thru for all other errors:
        case BBDAppKineticsLibrary_Error_CSROther:
        // Every listed error returns the screen to INIT and opens the auth gate so the user can
        // log in again.
        case BBDAppKineticsLibrary_Error_CSRAppNotAllowed:
        case BBDAppKineticsLibrary_Error_CSRTokenMatchFailure:
        case BBDAppKineticsLibrary_Error_CSRUserCancelled:
        case BBDAppKineticsLibrary_Error_NetworkFailure:
          BBDAppKineticsBridgeLog.detail(TAG + ": error state : " + state);
          resetState();
          break;
      }
    }
  }
}
