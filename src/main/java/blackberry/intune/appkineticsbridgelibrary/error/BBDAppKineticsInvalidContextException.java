package blackberry.intune.appkineticsbridgelibrary.error;

/**
 * An exception that indicates that the initialize method was not called with a valid application context.
 */
public class BBDAppKineticsInvalidContextException extends BBDAppKineticsException {
    /**
     * Checked, because it inherits from BBDAppKineticsException.
     */
    public BBDAppKineticsInvalidContextException(String message) {
        super(message);
    }
}
