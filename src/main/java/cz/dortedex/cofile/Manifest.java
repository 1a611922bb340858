/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package cz.dortedex.cofile;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "cz.dortedex.cofile.permission.C2D_MESSAGE";
    }
}
