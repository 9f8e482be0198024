/*
 * Small replacement for the billing sample's Base64 helper, which no registry serves: standard
 * Base64 text through java.util.Base64.
 */
package com.android.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
