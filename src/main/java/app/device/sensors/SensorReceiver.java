package app.device.sensors;

import android.content.BroadcastReceiver;

/**
 * Generic class for sensors that use receivers.
 */
abstract class SensorReceiver extends BroadcastReceiver {
}
