package lorlarex.cz.model;

/**
 * A queued "still there" (type 0) or "gone" (type 1) answer to a post.
 */
public class UpdatePostModel extends DatedModel {
    private int postId;
    private int userId;
    /**
     * These type codes differ from ChangeModel's, where a positive type means still there.
     */
    private int type;

    public int getPostId() {
        return postId;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
