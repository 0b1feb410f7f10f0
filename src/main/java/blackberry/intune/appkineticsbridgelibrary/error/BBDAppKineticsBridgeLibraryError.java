package blackberry.intune.appkineticsbridgelibrary.error;

/**
 * Root class for errors that the BBDAppKineticsBridgeLibrary might report.
 */
public class BBDAppKineticsBridgeLibraryError extends Error {
    /**
     * Extends Error, so this and its subclasses are unchecked and escape catch (Exception) blocks.
     */
    public BBDAppKineticsBridgeLibraryError(String message) {
        super(message);
    }
}
