/*
 * A lazily created singleton guards a map of sessions keyed by package name. Every method locks
 * the registrar, so lookups, inserts and removals from different threads do not overlap.
 */
package com.solmetro.gt.ndkproxy.icc;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide map from a requesting package to the session of its pending ACT, CSR or REAUTH
 * request, which the response then consumes once.
 */
public final class IccSessionRegistrar {

    @SuppressWarnings("serial")
    public static final class SessionAlreadyExists extends Exception {
    }

    private static IccSessionRegistrar instance;

    private final Map<String, IccSession> sessions = new HashMap<String, IccSession>();

    public static synchronized IccSessionRegistrar getInstance() {
        // Created under the class lock, so concurrent first calls still share one registrar.
        if (instance == null) {
            instance = new IccSessionRegistrar();
        }
        return instance;
    }

    /**
     * Returns null when the package has no pending session.
     */
    public synchronized IccSession find(String packageName) {
        return sessions.get(packageName);
    }

    public synchronized void add(String packageName, IccSession session) throws SessionAlreadyExists {
        // At most one session per package: the old one must be removed before another can be
        // added.
        if (sessions.containsKey(packageName)) {
            throw new SessionAlreadyExists();
        }
        sessions.put(packageName, session);
    }

    public synchronized void remove(String packageName) {
        // Does nothing when the package has no session.
        sessions.remove(packageName);
    }
}
