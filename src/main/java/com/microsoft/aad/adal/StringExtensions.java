/*
 * String checks for use inside this package; the class is final and package-private.
 */
package com.microsoft.aad.adal;

final class StringExtensions {
    /**
     * True for null, empty or whitespace-only strings, so "  " gives true.
     */
    static boolean isNullOrBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
