/*
 * Null-object holder: getInstance always hands out the one NullBundleKeys built in the static
 * block, and isNullInstance tells callers whether an object is that null form.
 */
package icc;

import java.io.Serializable;

public class BundleKeys
{
    private static final NullBundleKeys NULL_INSTANCE;
    
    public static BundleKeys getInstance() {
        return BundleKeys.NULL_INSTANCE;
    }
    
    public static boolean isNullInstance(final Object o) {
        return o instanceof NullBundleKeys;
    }
    
    static {
        NULL_INSTANCE = new NullBundleKeys();
    }
    
    private static class NullBundleKeys extends BundleKeys implements Serializable
    {
        @Override
        public String toString() {
            return "<BundleKeys null object>";
        }
    }
}
