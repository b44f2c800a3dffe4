/*
 * Pure version-code rules: newer needs a positive current code below latest, with 0 ≤ minimum ≤
 * latest; required means current is below minimum.
 */
package com.lordenor.alhadath;

public final class UpdatePolicy {
    private UpdatePolicy() {}

    public static boolean newer(int current, int latest, int minimum) {
        return current > 0 && latest > current && minimum >= 0 && minimum <= latest;
    }

    public static boolean required(int current, int minimum) {
        return current < minimum;
    }
}
