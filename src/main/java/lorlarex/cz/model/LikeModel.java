/*
 * One user's like of one report, held by id and dated through DatedModel. Without SerializedName,
 * Gson reads the keys postId and userId.
 */
package lorlarex.cz.model;

public class LikeModel extends DatedModel {
    private int postId;
    private int userId;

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
}
