/*
 * Base for receivers of content-check results. Subclasses implement onResult, which gets a status
 * code and a ScanResult decoded from the numeric codes 0 to 2.
 */
package com.garrobex.security.detect;

public abstract class ContentChecker
{
    // holder of message type
    public enum MsgType
    {
        GENERIC,
        SMS,
    }

    // outcome of a content check
    public enum ScanResult
    {
        SAFE(0),
        UNSAFE(1),
        UNAVAILABLE(2);

        private int value = 0;

        private ScanResult(int value) { this.value = value;}

        /**
         * Linear search over the three constants; any other code, such as 3 or -1, returns null.
         */
        public static ScanResult fromValue(long value) {
            for (ScanResult item : ScanResult.values()) {
                if (item.value == value) {
                    return item;
                }
            }
            return null;
        }
    }

    public ContentChecker()
    {
    }

    public abstract void onResult(long status, ScanResult value);
}
