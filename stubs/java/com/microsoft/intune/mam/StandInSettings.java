package com.microsoft.intune.mam;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in, not part of the Intune MAM SDK or ADAL: the input that the Intune service and the
 * sign-in service would hold. Nothing is built in; a run or a test writes the file.
 *
 * <p>File: the path in the system property {@code intune.standin.settings} (e.g.
 * {@code mvn test -Dtest=Launcher -Dintune.standin.settings=/tmp/service.properties}, or
 * {@code System.setProperty} in a test), in java.util.Properties format, read again on every
 * use. Without the property or the file nothing is configured. Keys:
 * <ul>
 * <li>{@code account}: UPN of the account that signs in. Absent: an interactive sign-in ends as
 * cancelled, a silent one fails, and enrolment fails.</li>
 * <li>{@code appconfig.<key>}: the app config the administrator set for that account, e.g.
 * {@code appconfig.Token1}, {@code appconfig.Token2}, {@code appconfig.Deployment_O},
 * {@code appconfig.Deployment_OU}, {@code appconfig.Deployment_L}, {@code appconfig.Deployment_C},
 * {@code appconfig.Deployment_ST}, {@code appconfig.Token_Generation_Time}
 * (yyyy-MM-dd'T'HH:mm:ss.SSS'Z').</li>
 * <li>{@code save.<SaveLocation>}: {@code false} forbids saving to that location for the account,
 * e.g. {@code save.LOCAL=false}; absent means allowed.</li>
 * <li>{@code wipe}: {@code true} once the administrator asks for a selective wipe.</li>
 * </ul>
 * While an account is enrolled, each activity resume is a check-in with the service: what changed
 * in the file since the last check-in or the enrolment is notified (account gone or changed:
 * MANAGEMENT_REMOVED; wipe turned true: WIPE_USER_DATA; appconfig.*: REFRESH_APP_CONFIG; save.*:
 * REFRESH_POLICY).
 */
public final class StandInSettings {
    public static final String PROPERTY = "intune.standin.settings";
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInSettings() {
    }

    public static Context context() {
        return ActivityThread.currentApplication();
    }

    public static Properties read() {
        Properties settings = new Properties();
        String path = System.getProperty(PROPERTY);
        File file = path == null ? null : new File(path);
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return settings;
    }

    /** The signed-in account, or null when none is configured. */
    public static String account(Properties settings) {
        String account = settings.getProperty("account", "").trim();
        return account.isEmpty() ? null : account;
    }

    /** The entries whose keys start with prefix, keyed without it. */
    public static Map<String, String> section(Properties settings, String prefix) {
        Map<String, String> section = new TreeMap<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                section.put(key.substring(prefix.length()), settings.getProperty(key));
            }
        }
        return section;
    }
}
