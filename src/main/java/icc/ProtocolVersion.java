package icc;

import app.device.compat.VersionComparator;

/**
 * Enumeration of GD ICC protocol versions.
 *
 * Keeps an internal string representation of the version that is used for wire messaging, but can also be used in
 * calling code as a standard enum.
 */
public enum ProtocolVersion {
    /**
     * compareTo uses declaration order, so the >= V2_3 and < V2_5 checks elsewhere rely on this
     * order. NEXT_VERSION must stay last.
     */
    V1("1"), V2("2"), V2_1("2.1"), V2_2("2.2"), V2_3("2.3"), V2_4("2.4"), V2_5("2.5"), V2_6("2.6"), NEXT_VERSION(
            "NEXT_VERSION");

    /************************************************************
     * Instance attributes
     ************************************************************/
    private String value;

    /************************************************************
     * Constructors
     ************************************************************/
    ProtocolVersion(String value) {
        this.value = value;
    }

    /**
     * Return the ProtocolVersion object representation of the wire version String. An unknown version that compares
     * greater than or equal to 2.5 gives NEXT_VERSION; any other unknown or unparsable version gives null.
     * 
     * @param wireVersion
     * 
     * @return The resulting ProtocolVersion
     */
    public static ProtocolVersion fromWireValue(String wireVersion) {
        // A null wire version gives null.
        if (wireVersion == null) {
            return null;
        }

        // An exact match on the wire string wins first, e.g. "2.4" gives V2_4.
        for (ProtocolVersion version : ProtocolVersion.values()) {
            if (version.value.equals(wireVersion)) {
                return version;
            }
        }

        ProtocolVersion result = null;

        try {
            // An unlisted version at or above 2.5, e.g. "3.0", gives NEXT_VERSION.
            if (VersionComparator.compareVersions(wireVersion, V2_5.toString()) >= 0) {
                result = NEXT_VERSION;
            }
            else {
                result = null;
            }
        }
        catch (NumberFormatException e) {
            // ignored
        }

        // A NumberFormatException from the comparison leaves result null.
        return result;
    }

    /************************************************************
     * Member functions
     ************************************************************/

    /**
     * Use this method to get the string representation of this enum.
     * This can be used to represent the protocol version to other endpoints.
     * 
     * @return A String containing the protocol version descriptor.
     */
    @Override
    public String toString() {
        // This is the wire string, e.g. "2.5" for V2_5, which fromWireValue compares against.
        return value;
    }

}
