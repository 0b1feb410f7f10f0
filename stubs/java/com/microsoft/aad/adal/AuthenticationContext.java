package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.StandInSettings;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for ADAL's AuthenticationContext: a plain sign-in with no server and no prompt. The
 * account that signs in is input read from {@link StandInSettings} (key {@code account}); the
 * user and tenant ids are derived from it, and each sign-in issues a fresh token valid for an
 * hour. Callbacks arrive on the main looper.
 */
public class AuthenticationContext {
    private final String authority;

    /**
     * The context and validateAuthority are ignored here, whereas ADAL uses validateAuthority to
     * have the authority checked before a token is requested.
     */
    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
        this.authority = authority;
    }

    /** Interactive sign-in: with no account configured it ends as a cancelled prompt. */
    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri,
                             PromptBehavior prompt, AuthenticationCallback<AuthenticationResult> callback) {
        StandInSettings.MAIN.post(() -> {
            String account = StandInSettings.account(StandInSettings.read());
            if (StringExtensions.isNullOrBlank(account)) {
                callback.onError(new AuthenticationException(ADALError.AUTH_FAILED_CANCELLED, "no account signed in at " + authority));
            } else {
                callback.onSuccess(signIn(account));
            }
        });
    }

    /** Silent sign-in of userId: fails unless that user is still the configured account. */
    public void acquireTokenSilentAsync(String resource, String clientId, String userId,
                                        AuthenticationCallback<AuthenticationResult> callback) {
        // Silent success here depends only on the account currently in the settings, not on a
        // token cache as in ADAL; resource and clientId are ignored.
        StandInSettings.MAIN.post(() -> {
            String account = StandInSettings.account(StandInSettings.read());
            if (account != null && (userId.equals(userId(account)) || userId.equalsIgnoreCase(account))) {
                callback.onSuccess(signIn(account));
            } else {
                callback.onError(new AuthenticationException(ADALError.AUTH_REFRESH_FAILED_PROMPT_NOT_ALLOWED, "no token for " + userId));
            }
        });
    }

    /** The stand-in opens no sign-in activity, so no result is waited for here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static AuthenticationResult signIn(String account) {
        String tenant = account.substring(account.indexOf('@') + 1).toLowerCase();
        return new AuthenticationResult(UUID.randomUUID().toString(), new UserInfo(account, userId(account)),
                uuid("tenant:" + tenant), new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)));
    }

    private static String userId(String account) {
        return uuid("user:" + account.toLowerCase());
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
