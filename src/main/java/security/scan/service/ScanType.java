/*
 * Maps each scan kind to an integer code and back, through a table filled when the enum loads.
 */
package security.scan.service;

import java.util.HashMap;
import java.util.Map;

public enum ScanType {
    INVALID(-1),
    APK_SCAN(0),
    URL_SCAN(1),
    IOS_SIDELOAD(2);


    public int getCode() {
        return code;
    }

    private final int code;

    ScanType(int code) {
        this.code = code;
    }

    private static final Map<Integer, ScanType> TYPE_BY_CODE = new HashMap<>();

    static {
        for (ScanType type : values()) {
            TYPE_BY_CODE.put(type.getCode(), type);
        }
    }

    /**
     * Returns null, not INVALID, for a code with no entry.
     */
    public static ScanType fromCode(int code) {
        return TYPE_BY_CODE.get(code);
    }
}
