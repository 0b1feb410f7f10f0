package app.device.sensors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import logging.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * Scans information related to the applications installed on the device.
 * Registers an intent to listen for added & removed package events to cache the changes.
 */
class ApplicationsSensor extends PackageSensor {
    private static ApplicationsSensor instance;
    /**
     * Maps package name to its info map. It is null until the first full scan in collect, and
     * again after stop. Event handlers skip cache updates while it is null.
     */
    private HashMap<String, HashMap<String, Object>> applicationsCache;
    /**
     * Points at the cache only after a collect call that rebuilt it, so report sends the full
     * application list once per rebuild.
     */
    private HashMap<String, HashMap<String, Object>> applicationsSnapshot;
    private PackageReceiver receiver;

    private ApplicationsSensor() {
        super();
        this.type = SensorType.APPLICATIONS_SENSOR.getId();
        this.receiver = new ApplicationsSensor.PackageReceiver();
        this.applicationsCache = null;
        this.applicationsSnapshot = null;
    }

    /**
     * updates the cache with information related to a new application installed.
     *
     * @param packageName the package name.
     */
    private void addApplication(String packageName, long timeStamp) {
        // Info is built outside the lock. An empty map means the package lookup failed, and then
        // nothing is cached or recorded.
        HashMap<String, Object> packageInfo = buildPackageInfo(packageName);
        if (!packageInfo.isEmpty()) {
            synchronized (this){
                if(this.applicationsCache != null) {
                    this.applicationsCache.put(packageName, packageInfo);
                }
            }
            // The event is recorded even when the cache has not been built yet.
            analytics.recordMap(timeStamp, "applicationsAdded", packageInfo);
        }
    }

    /**
     * updates the cache with information related to a new application removed.
     *
     * @param packageName the package name.
     */
    private void removeApplication(String packageName, long timeStamp) {
        // Stays null when there is no cache or the package was not cached. In that case no removal
        // is recorded, because the cached entry is the only source of the package's details here.
        HashMap<String, Object> oldApplication = null;
        synchronized (this){
            if(this.applicationsCache != null) {
                oldApplication = this.applicationsCache.remove(packageName);
            }
        }

        if(oldApplication != null && !oldApplication.isEmpty()) {
            analytics.recordMap(timeStamp, "applicationsRemoved", oldApplication);
        }
    }

    /**
     * updates the cache with information related to an updated application.
     *
     * @param packageName the package name.
     */
    private void updateApplication(String packageName, long timeStamp) {
        // An update replaces the cached entry whole, with info read fresh from the package
        // manager.
        HashMap<String, Object> packageInfo = buildPackageInfo(packageName);
        if (!packageInfo.isEmpty()) {
            synchronized (this){
                if(this.applicationsCache != null) {
                    this.applicationsCache.put(packageName, packageInfo);
                }
            }
            analytics.recordMap(timeStamp, "applicationsUpdated", packageInfo);
        }
    }

    /**
     * returns a ApplicationsSensor instance.
     *
     * @return the ApplicationsSensor instance.
     */
    static ApplicationsSensor getInstance() {
        if (instance == null) {
            instance = new ApplicationsSensor();
        }
        return instance;
    }

    /**
     * collects the currently installed application status.
     */
    @Override
    public void collect() {
        super.collect();
        Logger.debug(new Throwable(), "DCAS", "");
        boolean isCacheEmpty;
        // Read under the same lock that guards cache writes from the receiver.
        synchronized (this) {
            isCacheEmpty = this.applicationsCache == null;
        }
        // Cleared on every call so report sends the full list only after a collect that rebuilt
        // the cache.
        this.applicationsSnapshot = null;
        // A full rescan happens only while running and when no cache exists. Afterwards the cache
        // is kept current by package events, not by rescans.
        if(running && isCacheEmpty){
            // Filled as a local map and published in one assignment, so no reader sees a
            // half-built cache.
            HashMap<String, HashMap<String, Object>> cache = new HashMap<>();
            //returns a list of application packages installed for the given user
            List<PackageInfo> packageList = this.packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packageList) {
                HashMap<String, Object> packageData = buildPackageInfo(packageInfo.packageName);
                // Packages whose lookup failed are left out.
                if (!packageData.isEmpty()) {
                    cache.put(packageInfo.packageName, packageData);
                }
            }
            synchronized (this){
                this.applicationsCache = cache;
                this.applicationsSnapshot = cache;
            }
        }
        // Set even when no scan ran; report stamps its record with this time.
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * uploads the cache with the collected information about application status.
     */
    @Override
    public void report() {
        Logger.debug(new Throwable(), "DCAS", "");
        Object[] snapshot = null;
        synchronized (this){
            // Both must be set: the snapshot marks a fresh rebuild, and stop may have nulled the
            // cache since then.
            if(this.applicationsSnapshot != null && this.applicationsCache != null) {
                snapshot = this.applicationsCache.values().toArray();
            }
            if (snapshot != null){
                analytics.recordArray(this.lastTime, "applications", snapshot);
            }
            // lastSent advances even when nothing was sent.
            this.lastSent = this.lastTime;
        }
    }


    /**
     * stops the sensor and unregisters the receiver.
     *
     * @param context the context reference.
     */
    @Override
    public void stop(Context context) {
        Logger.debug(new Throwable(), "DCAS", "");
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so it is called only while running.
        if(this.running) {
            context.unregisterReceiver(this.receiver);
        }
        synchronized (this){
            // Dropping the cache forces a full rescan on the first collect after a restart.
            this.applicationsCache = null;
        }
        super.stop(context);
    }

    /**
     * starts the sensor and registers the receiver.
     *
     * @param context the context reference.
     */
    @Override
    public void start(Context context) throws Exception{
        super.start(context);
        Logger.debug(new Throwable(), "DCAS", "");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry the package name in a "package:" data URI, so without this
        // scheme the filter matches none of them.
        filter.addDataScheme("package");
        context.registerReceiver(this.receiver, filter);
    }

    /**
     * intent receiver for the package events.
     */
    class PackageReceiver extends SensorReceiver {

        /**
         * this function is called when the ACTION_PACKAGE broadcast is received.
         *
         * @param context the context reference.
         * @param intent  the intent reference.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            long timeStamp = System.currentTimeMillis();
            // Every branch reads the package name from the data URI, so intents without an action
            // or data are dropped.
            if (intent != null && intent.getAction() != null && intent.getData() != null) {
                switch (intent.getAction()) {
                    case Intent.ACTION_PACKAGE_ADDED: //added
                        // An update arrives as REMOVED and ADDED with EXTRA_REPLACING set, then
                        // REPLACED. The replacing pair is ignored so that an update is recorded
                        // once, as applicationsUpdated.
                        if(!intent.getBooleanExtra(Intent.EXTRA_REPLACING,false)) {
                            Logger.debug(new Throwable(), "DCAS", " " + intent.getData().getSchemeSpecificPart());
                            addApplication(intent.getData().getSchemeSpecificPart(), timeStamp);
                        }else{
                            Logger.debug(new Throwable(), "DCAS", "Ignoring ACTION_PACKAGE_ADDED on replacement for " + intent.getData().getSchemeSpecificPart());
                        }
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED: //removed
                        // Same rule as for ADDED: a removal that is part of an update is not
                        // recorded.
                        if(!intent.getBooleanExtra(Intent.EXTRA_REPLACING,false)) {
                            Logger.debug(new Throwable(), "DCAS", " " + intent.getData().getSchemeSpecificPart());
                            removeApplication(intent.getData().getSchemeSpecificPart(), timeStamp);
                        }else{
                            Logger.debug(new Throwable(), "DCAS", "Ignoring ACTION_PACKAGE_REMOVED on replacement for " + intent.getData().getSchemeSpecificPart());
                        }
                        break;
                    case Intent.ACTION_PACKAGE_REPLACED: //replaced a.k.a update
                        Logger.debug(new Throwable(), "DCAS", " " + intent.getData().getSchemeSpecificPart());
                        updateApplication(intent.getData().getSchemeSpecificPart(), timeStamp);
                        break;
                    // The filter registers only three actions, so any other action is logged as an
                    // error.
                    default:
                        Logger.error(new Throwable(), "DCAS", "");
                        break;
                }
            }
        }
    }
}
