/*
 * Gives each sensor kind a fixed integer id, 1 through 25 in declaration order, and maps ids back
 * to constants. SensorManager keys its sensor maps by these ids.
 */
package app.device.sensors;

import java.util.HashMap;
import java.util.Map;

public enum SensorType {
    ANALYTICS_IDENTITY(1),
    BATTERY_SENSOR(2),
    APPLICATIONS_SENSOR(3),
    MALICIOUS_APPLICATIONS_SENSOR(4),
    DOCUMENTS_SENSOR(5),
    FILES_SENSOR(6),
    SYSTEM_PROPERTIES_SENSOR(7),
    LOGS_SENSOR(8),
    PROC_DATA_SENSOR(9),
    LIBRARIES_SENSOR(10),
    THREADS_SENSOR(11),
    NETWORKING_SENSOR(12),
    TRUSTED_SIGNING_IDENTITIES_SENSOR(13),
    DEVICE_ATTESTATION_SENSOR(14),
    SE_LINUX_STATUS_SENSOR(15),
    USB_STORAGE_SENSOR(16),
    GOOGLE_PLAY_SERVICES_VALIDITY_SENSOR(17),
    DEVICE_ADMIN_VALIDITY_SENSOR(18),
    STRONG_BOX_AVAILABILITY_SENSOR(19),
    DYNAMICS_INTEGRITY_SENSOR(20),
    KEY_CHAIN_STORE_SENSOR(21),
    BIDE_STATUS_SENSOR(22),
    BOOT_UPTIME_SENSOR(23),
    RUNTIME_INTEGRITY_SENSOR(24),
    CA_CERTIFICATES_SENSOR(25);

    private final int id;

    SensorType(int typeId) {
        id = typeId;
    }

    /**
     * Filled once in the static block below. fromId returns null for an id with no constant, such
     * as 0 or 26.
     */
    private static Map sensorsById = new HashMap();
    static {
        for (SensorType s : SensorType.values()) {
            sensorsById.put(s.id, s);
        }
    }

    int getId() {
        return id;
    }
    static SensorType fromId(int sensorId) {
        return (SensorType) sensorsById.get(sensorId);
    }
}
