// Part of the stand-in for the app's HTTP server (test support only, not part of the app).
package stubs.server;

/** A change of a post: type 1 still there (updatePost), 0 gone (cancelPost). */
public class Change {
    public int postId;
    public int userId;
    public int type;
    public long date;
}
