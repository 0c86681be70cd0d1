/*
 * Exposes the package's custom C2D_MESSAGE permission string as a compile-time constant.
 */
package hu.obratix.android.vodafone;

public final class Manifest {
    public Manifest() {}

    public static final class permission {
        public static final String C2D_MESSAGE = "hu.obratix.android.vodafone.permission.C2D_MESSAGE";
    }
}
