/*
 * Checked base exception for the library's error types, message only.
 */
package blackberry.intune.emmlibrary.error;

public class EMMLibraryException extends Exception {
    public EMMLibraryException(String messageText) {
        super(messageText);
    }
}
