/*
 * Declares the name of a custom maps-receive permission as a constant string.
 */
package cz.garrania.myapplication;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "lorlarex.cz.permission.MAPS_RECEIVE";
    }
}
