// Part of the stand-in for the app's HTTP server (test support only, not part of the app).
package stubs.server;

/** One banUser report: reportUserId reported banUserId (postId -1 when not about a post). */
public class Ban {
    public int banUserId;
    public int reportUserId;
    public int postId;
    public long date;
}
