package blackberry.intune.appkineticsbridgelibrary.error;

/**
 * An exception that indicates that the setBridgeListener method in BBDAppKineticsBridgeLibrary
 * was called with a null listener parameter.
 *
 */
public class BBDAppKineticsListenerException extends BBDAppKineticsException {
    /**
     * Checked, because it inherits from BBDAppKineticsException.
     */
    public BBDAppKineticsListenerException(String message) {
        super(message);
    }
}
