/*
 * Checked EMMLibraryException subtype that only passes its message up.
 */
package blackberry.intune.emmlibrary.error;

public class EMMDynamicsBridgeSetupDataException extends EMMLibraryException {
    public EMMDynamicsBridgeSetupDataException(String messageText) {
        super(messageText);
    }
}
