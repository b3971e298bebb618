// Part of the stand-in for the app's HTTP server (test support only, not part of the app).
package stubs.server;

/** A report of inspectors. Dates are epoch milliseconds; date is the last report or confirmation. */
public class Post {
    public int id;
    public int stationId;
    public int directionId;
    public String cityId;
    public String line = "";
    public int type;
    public int count;
    public String note = "";
    public int userId;
    public boolean canceled;
    public boolean bad;
    public int badByUserId;
    public long date;
    public long createdAt;
}
