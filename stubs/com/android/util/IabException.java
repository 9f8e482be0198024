/*
 * Stand-in for the billing helper's exception type, which no registry serves.
 */
package com.android.util;

public class IabException extends Exception {
}
