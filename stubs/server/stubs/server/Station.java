// Part of the stand-in for the app's HTTP server (test support only, not part of the app).
package stubs.server;

/** A station of a city, with the coordinates used for posts and the safe-mark speed check. */
public class Station {
    public int id;
    public String cityId;
    public String name;
    public double lat;
    public double lon;
}
