/*
 * Callbacks for the outcome of an authorization request and for a container wiped at a given path.
 */
package container;

public interface ContainerListener {
    void onAuthorizationResult(boolean allow, int error);
    void onContainerWiped(String containerPath);
}
