/*
 * Holds one report as Gson reads it, with snake_case JSON keys mapped by SerializedName, plus
 * fields the client sets itself. separator and separatorText let the same type stand for a heading
 * row, and loaded marks whether the detail has been fetched. The three lists are transient, so
 * Gson neither reads nor writes them. They start empty and are filled through addComment,
 * addChange and the likes list.
 */
package lorlarex.cz.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A report of inspectors (or, with safe set, a station marked safe). The date is when it was last
 * confirmed; comments, changes and likes are filled by the detail load.
 */
public class PostModel extends DatedModel {
    private int id;
    private String line;
    private int type;
    private int count;
    private String note;
    private String station;
    private String direction;
    @SerializedName("station_id")
    private int stationId;
    @SerializedName("direction_id")
    private int directionId;
    @SerializedName("city_id")
    private String cityId;
    private UserModel user;
    private UserModel owner;
    private boolean canceled;
    /**
     * Counts from the server, kept apart from the lists below. The detail screen shows the like
     * count from here, not from the list size.
     */
    private int comments;
    private int likes;
    @SerializedName("geo_id")
    private String geoId;
    /**
     * Coordinates are kept as the text received; this class never parses them.
     */
    private String lat;
    private String lon;
    @SerializedName("created_at")
    private String createdAt;
    private boolean safe;
    private boolean separator;
    private String separatorText;
    private boolean loaded;
    /**
     * Initialized empty, so the getters return a list, not null, and the detail screen can draw
     * before the detail arrives.
     */
    private transient ArrayList<CommentModel> commentsList = new ArrayList<CommentModel>();
    private transient ArrayList<ChangeModel> changesList = new ArrayList<ChangeModel>();
    private transient ArrayList<UserModel> likesList = new ArrayList<UserModel>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStation() {
        return station;
    }

    public String getDirection() {
        return direction;
    }

    public int getStationId() {
        return stationId;
    }

    public void setStationId(int stationId) {
        this.stationId = stationId;
    }

    public int getDirectionId() {
        return directionId;
    }

    public void setDirectionId(int directionId) {
        this.directionId = directionId;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    public void setOwner(UserModel owner) {
        this.owner = owner;
    }

    public boolean getCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getGeoId() {
        return geoId;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    /**
     * createdAt has only a setter here and is separate from the date held by DatedModel.
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isSafe() {
        return safe;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    public boolean isSeparator() {
        return separator;
    }

    public void setSeparator(boolean separator) {
        this.separator = separator;
    }

    public String getSeparatorText() {
        return separatorText;
    }

    public void setSeparatorText(String separatorText) {
        this.separatorText = separatorText;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * PostDetailFragment clears this before asking the controller to reload the detail.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Returns the field itself, not a copy, so an adapter built on it sees later additions.
     */
    public ArrayList<CommentModel> getCommentsList() {
        return commentsList;
    }

    public ArrayList<ChangeModel> getChangesList() {
        return changesList;
    }

    public ArrayList<UserModel> getLikesList() {
        return likesList;
    }

    /**
     * No duplicate check: a comment added twice appears twice.
     */
    public void addComment(CommentModel comment) {
        commentsList.add(comment);
    }

    public void addChange(ChangeModel change) {
        changesList.add(change);
    }
}
