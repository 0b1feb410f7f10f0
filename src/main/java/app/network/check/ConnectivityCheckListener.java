/*
 * Receives the outcome of a data connectivity check as a single result object.
 */
package app.network.check;

public interface ConnectivityCheckListener {

    void dataConnectivityCheckResult(DataConnectivityResult result);

}
