/*
 * Holds the name of this package's C2D_MESSAGE permission as a constant.
 */
package com.fenranix.ghost2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenranix.ghost2.permission.C2D_MESSAGE";
    }
}
