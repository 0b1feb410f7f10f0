/*
 * Thrown by initIntuneEMM when it is given a null listener.
 */
package blackberry.intune.emmlibrary.error;

public class EMMLibraryInvalidListenerException extends EMMLibraryException {
    public EMMLibraryInvalidListenerException(String messageText) {
        super(messageText);
    }
}
