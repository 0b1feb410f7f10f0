/*
 * Maps each scan level to a fixed integer code and back, through a table built when the enum
 * loads. No level uses code 3.
 */
package security.scan.service;

import java.util.HashMap;
import java.util.Map;

public enum ScanLevel {
    UNKNOWN(-1),
    LITE(0),
    FULL(1),
    DORMANT(2),
    INITIAL_SCAN_ONLY(4);

    public int getCode() {
        return code;
    }

    private final int code;

    ScanLevel(int code) {
        this.code = code;
    }

    private static final Map<Integer, ScanLevel> LEVEL_BY_CODE = new HashMap<>();

    static {
        for (ScanLevel type : values()) {
            LEVEL_BY_CODE.put(type.getCode(), type);
        }
    }

    /**
     * Returns null, not UNKNOWN, for an unlisted code such as 3.
     */
    public static ScanLevel fromCode(int code) {
        return LEVEL_BY_CODE.get(code);
    }
}
