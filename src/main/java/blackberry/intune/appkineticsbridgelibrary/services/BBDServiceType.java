package blackberry.intune.appkineticsbridgelibrary.services;

/**
 * Represents a BBDService type
 */
public enum BBDServiceType {
    /**
     * BBDServiceDetail's int constructor maps 0 here and every other value to
     * GD_SERVICE_TYPE_SERVER.
     */
    GD_SERVICE_TYPE_APPLICATION,
    GD_SERVICE_TYPE_SERVER
}
