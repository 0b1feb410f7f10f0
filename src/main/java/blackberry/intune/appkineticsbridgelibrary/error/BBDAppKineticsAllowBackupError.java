package blackberry.intune.appkineticsbridgelibrary.error;

/**
 * An exception that indicates that an issue has occurred related to the getAllowBackup() method in BBDAppKineticsMDMController.
 */
public class BBDAppKineticsAllowBackupError extends BBDAppKineticsBridgeLibraryError {
    /**
     * Unchecked because it descends from Error.
     */
    public BBDAppKineticsAllowBackupError(String message) { super(message); }
}
