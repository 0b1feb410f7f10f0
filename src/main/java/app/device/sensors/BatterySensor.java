package app.device.sensors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import logging.Logger;

/**
 * Extracts information related to the battery levels and power plugs state.
 * Registers an intent to listen for battery and power events.
 * Implements a debouncing alg.
 */
class BatterySensor extends BaseScanComponent {
    private static BatterySensor instance;
    private BatteryReceiver receiver;
    /**
     * Level is a 0..1 fraction. The last* fields hold the values of the last send, and they feed
     * both the debounce and the drain rate.
     */
    private float batteryLevel, batteryDrain, lastLevel, lastDrain;
    private String batteryState, lastState;

    private BatterySensor() {
        super();
        this.type = SensorType.BATTERY_SENSOR.getId();
        this.receiver = new BatterySensor.BatteryReceiver();
    }

    /**
     * Returns an instance of BatterySensor.
     *
     * @return the BatterySensor instance
     */
    static BatterySensor getInstance() {
        if (instance == null) {
            instance = new BatterySensor();
        }
        return instance;
    }

    /**
     * uploads immediately the battery current levels.
     */
    @Override
    public void report() {
        Logger.debug(new Throwable(), "DCBS", "");
        // Sends when the level moved more than 0.005 (half a percent) from the last sent level. It
        // also sends when the state differs from the last sent state and lastTime has not been
        // sent yet.
        if (Math.abs(this.batteryLevel - this.lastLevel) > 0.005 || ((this.batteryState == null || !this.batteryState.equals(this.lastState))
                && this.lastTime != this.lastSent)) {//debounce 0.5%
            analytics.recordFloat(this.lastTime, "batteryLevel", this.batteryLevel);
            analytics.recordString(this.lastTime, "batteryState", this.batteryState);
            analytics.recordFloat(this.lastTime, "batteryDrain", this.batteryDrain);
        }
    }

    /**
     * unregisters the battery receiver.
     *
     * @param context the context reference.
     */
    @Override
    public void stop(Context context) {
        Logger.debug(new Throwable(), "DCBS", "");
        if(this.running) {
            context.unregisterReceiver(this.receiver);
        }
        super.stop(context);
    }

    /**
     * registers the battery receiver.
     *
     * @param context the context reference.
     */
    @Override
    public void start(Context context) throws Exception{
        super.start(context);
        Logger.debug(new Throwable(), "DCBS", "");
        // lastLevel of -1 marks that nothing has been sent, so the first battery event is always
        // reported.
        this.batteryLevel = 0f;
        this.batteryDrain = 0f;
        this.batteryState = "unknown";
        this.lastLevel = -1f;
        this.lastState = "unknown";
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // ACTION_BATTERY_CHANGED is sticky, so the current battery state is delivered soon after
        // registration.
        context.registerReceiver(this.receiver, batteryFilter);
    }

    /**
     * receives battery and power events.
     */
    class BatteryReceiver extends SensorReceiver {
        private final String tag = BatteryReceiver.class.getSimpleName();

        /**
         * returns a description of the battery status based on the intent.
         * @param intent a battery intent.
         * @return the string describing the battery status.
         */
        private String getBatteryStatus(Intent intent){
            // Only discharging, charging and not charging get their own names. Every other status,
            // including a missing extra, maps to "unknown".
            String status;
            int state = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 6);
            if(state == BatteryManager.BATTERY_STATUS_DISCHARGING){
                status = "discharging";
            }else if(state == BatteryManager.BATTERY_STATUS_CHARGING){
                status = "charging";
            }else if (state == BatteryManager.BATTERY_STATUS_NOT_CHARGING){
                status = "not charging";
            }else{
                status = "unknown";
            }
            return status;
        }

        /**
         * Updates the local battery copy.
         * @param level the battery determined level.
         * @param state the battery state.
         * @param timeStamp the time of collection.
         */
        private void updateBattery(float level, String state, long timeStamp){
            Logger.debug(new Throwable(), tag, "");
            // Locks the receiver object, not the sensor.
            synchronized (this) {
                BatterySensor.this.lastTime = timeStamp;
                BatterySensor.this.batteryLevel = level;
                BatterySensor.this.batteryState = state;
                // Drain stays 0 until both a previous send and a later timestamp exist.
                BatterySensor.this.batteryDrain = 0;
                //the first sample is invalid.
                if (BatterySensor.this.lastSent != -1) {
                    if (BatterySensor.this.lastTime > BatterySensor.this.lastSent) { //Compute drain
                        // Level change per hour since the last send, negated so that discharging
                        // is positive. Example: 0.80 to 0.78 over 1,800,000 ms gives -0.02 ×
                        // 3,600,000 / 1,800,000 = -0.04, so the drain is 0.04.
                        float drainPerHour = (float)(((level - BatterySensor.this.lastLevel) * 3600000.0) / (BatterySensor.this.lastTime - BatterySensor.this.lastSent));
                        BatterySensor.this.batteryDrain = (-1 * drainPerHour);
                    }
                }
                // Sends on the first sample, on a state change, or on a level move over 0.005. The
                // last* fields are then reset, so the next drain is measured from this point.
                if (BatterySensor.this.lastLevel == -1 || ((BatterySensor.this.lastState != null && !BatterySensor.this.batteryState.equals(BatterySensor.this.lastState)) || (BatterySensor.this.lastLevel > 0 && (Math.abs(level - BatterySensor.this.lastLevel) > 0.005)))) {//debounce 0.5%
                    // Runs before the last* fields are updated, so report still compares against
                    // the previous send.
                    BatterySensor.this.report();
                    BatterySensor.this.lastLevel = BatterySensor.this.batteryLevel;
                    BatterySensor.this.lastDrain = BatterySensor.this.batteryDrain;
                    BatterySensor.this.lastState = BatterySensor.this.batteryState;
                    BatterySensor.this.lastSent = BatterySensor.this.lastTime;
                }
            }
        }

        /**
         * This method is called when a battery or charging event happens.
         * @param context the context reference.
         * @param intent  the intent reference.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return;
            }
            Logger.debug(new Throwable(), tag, " " + intent.getAction());
            long timeStamp = System.currentTimeMillis();
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {//level
                // The level is the raw value over the scale; for example, 45 of 100 gives 0.45.
                float rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                float maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                float level = rawLevel / maxLevel;
                String state = getBatteryStatus(intent);
                // Above 0.9999 counts as full, whatever status the intent reports.
                if(level > 0.9999){
                    state = "full";
                }
                BatterySensor.this.receiver.updateBattery(level, state, timeStamp);
            }else if(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) || Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())){//plugging events
                // A null receiver registers nothing and returns the current sticky battery intent.
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // Are we charging / charged?
                int rawLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                float level = (float) rawLevel / scale;
                String state;
                // The event itself tells plugged from unplugged; the sticky status may not have
                // caught up with it yet.
                if(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                    state = "plugged";
                }else{
                    state = "unplugged";
                }
                BatterySensor.this.receiver.updateBattery(level, state, timeStamp);
            }
        }
    }
}
