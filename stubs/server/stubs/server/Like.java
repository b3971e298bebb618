// Part of the stand-in for the app's HTTP server (test support only, not part of the app).
package stubs.server;

/** A like of a post. */
public class Like {
    public int postId;
    public int userId;
    public long date;
}
