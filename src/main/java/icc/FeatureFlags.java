package icc;

/**
 * Holder of four flags. Only ready has a setter; the others keep their initial values.
 */
public class FeatureFlags {

    private boolean activated = true;
    private boolean wiped = false;
    private boolean remoteLocked = false;
    private boolean ready = false;

    public boolean isReady() {
        return ready;
    }

    public boolean isActive() {
        return ready;
    }

    public boolean isAllowed() {
        return activated;
    }

    public boolean isRunning() {
        return wiped;
    }

    public boolean isPaused() {
        return remoteLocked;
    }

    /**
     * The container-state names IccManager reads: activated is the flag that starts true, wiped
     * and remote-locked are the two that start false.
     */
    public boolean isActivated() {
        return isAllowed();
    }

    public boolean isWiped() {
        return isRunning();
    }

    public boolean isRemoteLocked() {
        return isPaused();
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

}
