/*
 * Holds the C2D_MESSAGE permission name as a constant for code use.
 */
package it.calsavan.calsavan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.calsavan.permission.C2D_MESSAGE";
    }
}
