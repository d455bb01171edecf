/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package be.almerio.efteltijden;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "be.almerio.efteltijden.permission.C2D_MESSAGE";
    }
}
