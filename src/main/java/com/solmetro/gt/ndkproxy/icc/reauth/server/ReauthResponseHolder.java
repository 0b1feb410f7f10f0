/*
 * A lazily created singleton guards a response map keyed by token and a set of completed tokens;
 * each method is synchronized on it. A token stays completed until add is called for it again.
 */
package com.solmetro.gt.ndkproxy.icc.reauth.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Pending reauth responses keyed by token. canProceedWithToken is true while a response for the
 * token is stored and not yet complete: a new request for it then only replaces the stored one.
 */
final class ReauthResponseHolder {
    private static ReauthResponseHolder instance;

    private final Map<String, ReauthResponseToSend> responses = new HashMap<String, ReauthResponseToSend>();
    private final Set<String> completed = new HashSet<String>();

    static synchronized ReauthResponseHolder getInstance() {
        if (instance == null) {
            instance = new ReauthResponseHolder();
        }
        return instance;
    }

    synchronized void addReauthResponseToSend(String token, ReauthResponseToSend response) {
        responses.put(token, response);
        // Adding a response resets the token to pending, so canProceedWithToken turns true again.
        completed.remove(token);
    }

    synchronized void updateReauthResponseToSend(String token, ReauthResponseToSend response) {
        // Unlike add, this keeps the completion mark, so a completed token stays completed.
        responses.put(token, response);
    }

    synchronized ReauthResponseToSend getReauthResponseToSend(String token) {
        return responses.get(token);
    }

    synchronized void reauthComplete(String token) {
        // The response itself is kept; only the mark changes. Adding response R for token T, then
        // calling this, makes canProceedWithToken(T) false while getReauthResponseToSend(T) still
        // returns R.
        completed.add(token);
    }

    synchronized boolean canProceedWithToken(String token) {
        return responses.containsKey(token) && !completed.contains(token);
    }
}
