package com.microsoft.aad.adal;

final class l1 {
    /**
     * True for null, empty or whitespace-only strings, so "  " gives true.
     */
    static boolean a(String str) {
        return str == null || str.trim().length() == 0;
    }
}
