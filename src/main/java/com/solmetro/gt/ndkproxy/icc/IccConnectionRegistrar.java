/*
 * Keeps one lazily created map from string names to IccConnection objects, with an initial
 * capacity of 4. Its remove drops the given key and then every other key that maps to the very
 * same connection object, so a connection registered under several names disappears under all of
 * them at once. getInstance is synchronized, so concurrent first calls create a single map.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings("serial")
final class IccConnectionRegistrar extends HashMap<String, IccConnection> {

    private static IccConnectionRegistrar instance;

    IccConnectionRegistrar(int size) {
        super(size);
        GTLog.DBGPRINTF(16, "IccConnectionRegistrar::", "IccConnectionRegistrar()\n");
    }

    synchronized static IccConnectionRegistrar getInstance() {
        if (null == instance) {
            instance = new IccConnectionRegistrar(4);
        }
        return instance;
    }

    @Override
    public IccConnection remove(Object key) {
        IccConnection removed = super.remove(key);
        if (null != removed) {
            Set<String> keys = this.keySet();
            Iterator<String> iter = keys.iterator();

            while (iter.hasNext()) {
                String otherKey = iter.next();
                IccConnection connection = this.get(otherKey);
                // The comparison is by reference, so an equal but distinct connection object stays
                // registered.
                if (connection == removed) {
                    iter.remove();
                }
            }
        }
        return removed;
    }
}
