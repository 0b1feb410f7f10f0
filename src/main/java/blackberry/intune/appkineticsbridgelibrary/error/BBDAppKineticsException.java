package blackberry.intune.appkineticsbridgelibrary.error;

/**
 * Root class for exceptions that the BBDAppKineticsBridgeLibrary might report.
 */
public class BBDAppKineticsException extends Exception {
    /**
     * Checked exception, so callers must catch or declare it.
     */
    public BBDAppKineticsException(String message) {
        super(message);
    }
}
