package blackberry.intune.appkineticsbridgelibrary.icc;

/**
 * Handles notification about application is entering foreground
 */
public interface ForegroundEnteringListener {

    /**
     * Invoked when application is entering foreground
     */
    public void onEnteringForeground();
}
