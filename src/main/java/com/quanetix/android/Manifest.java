/*
 * Declares the C2D_MESSAGE permission name, a string starting with a dot, as a constant.
 */
package com.quanetix.android;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
