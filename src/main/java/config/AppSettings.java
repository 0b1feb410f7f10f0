/*
 * Lazily created singleton that caches the MTD policy fetched from the management server and
 * appends analytics events to a file. getPolicy fetches on demand and copies the suspended flag
 * out of each policy received; isEnabled, isSuspended and isServiceNeeded only read the cache and
 * never fetch. Every typed record and report method funnels into record, which is synchronized
 * with the policy methods on the same instance.
 */
package config;

import android.content.Context;

import com.garrobex.security.mtd.policy.MTDPolicy;
import com.garrobex.security.mtd.policy.ServerPolicy;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import app.context.ContextHolder;

/**
 * Process-wide settings of device data collection: the MTD policy delivered by the management
 * server, whether the feature is enabled or suspended, and the analytics sink the sensors record
 * into. The sink queues each event as one line "timestamp TAB key TAB value as JSON" in the file
 * EVENTS_FILE of the app's files directory, where the upload (not in the project) would take it.
 */
public class AppSettings {
    public static final String EVENTS_FILE = "mtd_events.log";
    private static AppSettings instance;
    /**
     * A default policy until one is received, so getPolicy never returns null.
     */
    private MTDPolicy policy = new MTDPolicy();
    private boolean initialized = false;
    private boolean suspended = false;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * With refresh, asks the management server for the policy again; the last policy received
     * stays when it gives none. Never null: before any policy arrives everything is off.
     */
    public synchronized MTDPolicy getPolicy(boolean refresh) {
        Context context = ContextHolder.getInstance().getContext();
        // Fetches when asked to, or until a first policy has arrived. Without a context, the
        // cached policy is returned unchanged.
        if ((refresh || !initialized) && context != null) {
            ServerPolicy received = ServerPolicy.fetch(context);
            // A null result leaves initialized false, so the next plain getPolicy() call tries
            // again.
            if (received != null) {
                policy = received;
                suspended = received.suspended;
                initialized = true;
            }
        }
        return policy;
    }

    public MTDPolicy getPolicy() {
        // Fetches only until the first successful fetch; after that it returns the cache.
        return getPolicy(false);
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized boolean isEnabled() {
        return policy.isEnabled();
    }

    public synchronized boolean isSuspended() {
        return suspended;
    }

    /**
     * The scan service is needed while collection may run, that is while enabled and not
     * suspended.
     */
    public boolean isServiceNeeded() {
        return isEnabled() && !isSuspended();
    }

    public synchronized void record(long timestamp, String key, Object value) {
        Context context = ContextHolder.getInstance().getContext();
        // The file is opened in append mode on each call and closed by try-with-resources. The
        // method lock keeps lines from different threads from interleaving.
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), EVENTS_FILE), true)) {
            // JSONObject.wrap turns maps into JSON objects and arrays into JSON arrays, and keeps
            // numbers and strings as they are. For example, recordInt(t, "k", 5) appends t, a tab,
            // k, a tab and 5.
            out.write(timestamp + "\t" + key + "\t" + JSONObject.wrap(value) + "\n");
        } catch (IOException e) {
            // A failed write only logs under "DCAN" with the key, so that event is lost.
            logging.Logger.logException("DCAN", key, e);
        }
    }

    public void recordMap(long timestamp, String key, Map<?, ?> value) {
        // All the typed variants take the same path; primitives such as float and int are boxed
        // before wrap.
        record(timestamp, key, value);
    }

    public void recordArray(long timestamp, String key, Object[] value) {
        record(timestamp, key, value);
    }

    public void recordFloat(long timestamp, String key, float value) {
        record(timestamp, key, value);
    }

    public void recordString(long timestamp, String key, String value) {
        record(timestamp, key, value);
    }

    public void recordInt(long timestamp, String key, int value) {
        record(timestamp, key, value);
    }

    public void reportArray(long timestamp, String key, Object[] value) {
        record(timestamp, key, value);
    }

    public void reportMap(long timestamp, String key, Map<?, ?> value) {
        record(timestamp, key, value);
    }

    public void addEvent(long timestamp, String key, Object[] value) {
        record(timestamp, key, value);
    }
}
