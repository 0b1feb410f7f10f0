package icc;

/**
 * Holder of four flags. Only ready has a setter; the others keep their initial values.
 */
public class FeatureFlags {

    private boolean running = true;
    private boolean allowed = false;
    private boolean active = false;
    private boolean ready = false;

    public boolean isReady() {
        return ready;
    }

    public boolean isActive() {
        return ready;
    }

    public boolean isAllowed() {
        return running;
    }

    public boolean isRunning() {
        return allowed;
    }

    public boolean isPaused() {
        return active;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

}
