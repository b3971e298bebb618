/*
 * Holds one comment as the server sends it: the report's id, the author and the text, with the
 * date from DatedModel.
 */
package lorlarex.cz.model;

import com.google.gson.annotations.SerializedName;

public class CommentModel extends DatedModel {
    /**
     * Gson fills this field from the JSON key post_id.
     */
    @SerializedName("post_id")
    private int postId;
    private UserModel user;
    private String comment;

    public int getPostId() {
        return postId;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
