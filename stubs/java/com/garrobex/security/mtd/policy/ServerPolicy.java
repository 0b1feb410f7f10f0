package com.garrobex.security.mtd.policy;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * STAND-IN for the management server that delivers the MTD policy (not part of this project).
 * fetch reads the policy from the properties file POLICY_FILE in the app's files directory, which
 * a run writes before SensorManager.applyPolicy; no file means the server sent no policy (null).
 * Each key names a field of MTDPolicy, or "field.subfield" for a field of one of its sub-policies
 * (mApk, mApkSideload, mMiTMDetection, mSafeWiFi, mDataCollection); lists are comma-separated.
 * "suspended" is the server's suspension of the feature. For example:
 * <pre>
 * mEnabled=true
 * mDataCollection.mDataCollectionEnabled=true
 * mDataCollection.mBatterySensorEnabled=true
 * mDataCollection.mBatterySensorPollInterval=60
 * mMiTMDetection.mEnabled=true
 * </pre>
 */
public class ServerPolicy extends MTDPolicy {
    public static final String POLICY_FILE = "mtd_policy.properties";
    public boolean suspended = false;

    public static ServerPolicy fetch(Context context) {
        File file = new File(context.getFilesDir(), POLICY_FILE);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader in = new FileReader(file)) {
            properties.load(in);
            ServerPolicy policy = new ServerPolicy();
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key).trim();
                int dot = key.indexOf('.');
                Object target = policy;
                Field field = key.equals("suspended") ? ServerPolicy.class.getField(key) : MTDPolicy.class.getDeclaredField(dot < 0 ? key : key.substring(0, dot));
                if (dot >= 0) {
                    target = field.get(policy);
                    field = target.getClass().getField(key.substring(dot + 1));
                }
                Class<?> type = field.getType();
                field.set(target, type == boolean.class ? Boolean.valueOf(value)
                        : type == int.class ? Integer.valueOf(value)
                        : type == long.class ? Long.valueOf(value)
                        : new ArrayList<>(Arrays.asList(value.split(","))));
            }
            return policy;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalArgumentException(file + ": " + e, e);
        }
    }
}
