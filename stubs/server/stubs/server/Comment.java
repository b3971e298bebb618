// Part of the stand-in for the app's HTTP server (test support only, not part of the app).
package stubs.server;

/** A comment on a post. */
public class Comment {
    public int postId;
    public int userId;
    public String comment;
    public long date;
}
