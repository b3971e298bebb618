// Part of the stand-in for the app's HTTP server (test support only, not part of the app).
package stubs.server;

/** One "this station is safe" mark; the latest mark of a station is its current one. */
public class SafeMark {
    public int id;
    public int stationId;
    public String cityId;
    public int userId;
    public int type;
    public String line = "";
    public long date;
}
