/*
 * Checked EMMLibraryException subtype that stores only a message.
 */
package blackberry.intune.emmlibrary.error;

public class EMMInvalidEnrollmentDataException extends EMMLibraryException {
    public EMMInvalidEnrollmentDataException(String messageText) {
        super(messageText);
    }
}
