/*
 * Keeps one shared, in-memory copy of two post lists and talks to the server for everything done
 * with posts: listing, detail, creating, liking, updating, commenting, reporting and banning. Each
 * public operation builds a JsonUTF8Request, queues it on the application's request queue under
 * TAG, and later reports the outcome to the caller's OnLoadFinishCallback as one of the string
 * tags below, with ERROR for every failure. loadPosts fills posts and loadSafePosts fills
 * whitePosts; loadPostDetail and bonzePost then work on entries already cached in posts. When
 * uploadPost, likePost, updatePost or commentPost fail with the no-internet or generic error
 * message, the action is written to a local database contract instead of being dropped. Only
 * loadPosts also notifies the registered load listeners and refreshes the home-screen widgets.
 */
package lorlarex.cz.controller;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorlarex.cz.R;
import lorlarex.cz.Widget.FareBanditWidgetProvider;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.database.CommentContract;
import lorlarex.cz.database.LikeContract;
import lorlarex.cz.database.PostContract;
import lorlarex.cz.database.UpdatePostContract;
import lorlarex.cz.interfaces.OnLoadFinishCallback;
import lorlarex.cz.model.ChangeModel;
import lorlarex.cz.model.CommentModel;
import lorlarex.cz.model.LikeModel;
import lorlarex.cz.model.PostModel;
import lorlarex.cz.model.UpdatePostModel;
import lorlarex.cz.model.UserModel;
import lorlarex.cz.server.JsonUTF8Request;
import lorlarex.cz.server.Server;
import lorlarex.cz.singleton.SecuritySingleton;
import lorlarex.cz.utils.DateHelper;
import lorlarex.cz.utils.VolleyErrorHelper;

public class PostController {

    //tag for volley requests
    public static final String TAG = "post_controller";

    //success tags for other controller
    public static final String POST_LOADED = "post_controller_post_loaded";
    /**
     * Each tag is the argument given to OnLoadFinishCallback.loaded when the matching operation
     * succeeds, so receivers compare against these constants; WHITE_POSTS_LOADED is sent only by
     * loadSafePosts.
     */
    public static final String WHITE_POSTS_LOADED = "post_controller_white_posts_loaded";
    public static final String POST_ADDED = "post_controller_post_added";
    public static final String SAFE_POST_ADDED = "post_controller_safe_post_added";
    public static final String POST_BONZE = "post_controller_post_bonzed";
    public static final String POST_UPDATED = "post_controller_post_updated";
    public static final String POST_DETAIL_LOADED = "post_controller_post_detail_loaded";
    public static final String POST_LIKED = "post_controller_post_liked";
    public static final String COMMENT_ADDED = "post_controller_comment_added";
    public static final String BAN_USER = "post_controller_ban_user";
    /**
     * The single failure tag shared by every method here, whether the network failed, the JSON
     * could not be read or the server answered with an error object.
     */
    public static final String ERROR = "post_controller_error";

    /**
     * Becomes true only after loadSafePosts has parsed a response without a JSONException; nothing
     * in this class sets it back to false, so callers reset it through the setter.
     */
    private boolean safePostsLoaded = false;

    //data
    private ArrayList<PostModel> posts = new ArrayList<PostModel>();
    /**
     * posts is replaced by loadPosts and whitePosts by loadSafePosts; both are cleared and
     * refilled on each successful load rather than appended to.
     */
    private ArrayList<PostModel> whitePosts = new ArrayList<PostModel>();

    //only instance of this cnotroller
    private static PostController instance;

    //list of on load finish listeners
    private ArrayList<OnLoadFinishCallback> onLoadListeners = new ArrayList<>();

    public boolean isSafePostsLoaded() {
        return safePostsLoaded;
    }

    /**
     * Lets callers force the next screen to treat the safe list as not yet loaded, for example
     * before a refresh.
     */
    public void setSafePostsLoaded(boolean safePostsLoaded) {
        this.safePostsLoaded = safePostsLoaded;
    }

    /**
     * Private so that getInstance is the only way to obtain the controller and all callers share
     * the same lists and listeners.
     */
    private PostController() {
    }

    /**
     * Creates the instance lazily on the first call and returns that same object for the rest of
     * the process.
     */
    public static PostController getInstance() {
        if (instance == null) {
            instance = new PostController();
        }
        return instance;
    }

    /**
     * Uses contains, and so equals, to keep a listener from being added twice and then receiving
     * every tag twice.
     */
    public void addLoadListener(OnLoadFinishCallback listener) {
        if (!onLoadListeners.contains(listener)) {
            onLoadListeners.add(listener);
        }
    }

    public void removeLoadListener(OnLoadFinishCallback listener) {
        onLoadListeners.remove(listener);
    }

    /**
     * Notify all listeners
     *
     * @param tag success message to be send to all listeners
     */
    private void notifyListeners(String tag) {
        // Called only from the loadPosts success path, so registered listeners hear POST_LOADED
        // but none of the other tags; null entries are skipped.
        for (OnLoadFinishCallback l : onLoadListeners) {
            if (l != null) l.loaded(tag);
        }
    }

    /**
     * Indexes straight into the cached list, so a position outside 0 to size minus one throws
     * IndexOutOfBoundsException.
     */
    public PostModel getPost(int position) {
        return posts.get(position);
    }

    public PostModel getWhitePost(int position) {
        return whitePosts.get(position);
    }

    /**
     * Linear scan that returns the first post with a matching id, or null when the list holds
     * none, for example before loadPosts has succeeded.
     */
    public PostModel getPostById(int id) {
        for (PostModel model : posts) {
            if (model.getId() == id) return model;
        }
        return null;
    }

    public PostModel getWhitePostById(int id) {
        for (PostModel model : whitePosts) {
            if (model.getId() == id) return model;
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so an adapter holding it sees each later clear and
     * refill, and any change it makes alters the cache.
     */
    public ArrayList<PostModel> getPosts() {
        return posts;
    }

    public ArrayList<PostModel> getWhitePosts() {
        return whitePosts;
    }

    /**
     * Load list of safe posts
     *
     * @param cityId       id of city to get list of posts from
     * @param offset       how many posts to get in one request for scrolling
     * @param isRefreshing true if list is refreshed, false otherwise
     * @param context      context of activity and aplication
     * @param listener     listener for when posts finish loading
     */
    public void loadSafePosts(final String cityId, final int offset, final boolean isRefreshing, final Context context, final OnLoadFinishCallback listener) {
        // cityId and offset are appended to the query string as they are, with offset sent under
        // the name limit.
        String URL = Server.GET_WHITE_LIST +
                "?cityId=" + cityId + "&limit=" + offset;
        JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        try {
                            // Unlike loadPosts, this endpoint carries the array under a top-level
                            // posts key instead of inside a data object.
                            JSONArray result = response.getJSONArray("posts");
                            PostModel[] loadedPosts = gson.fromJson(
                                    result.toString(), PostModel[].class);
                            // The list is cleared only after the array has been read, so a
                            // JSONException leaves the previous whitePosts intact.
                            whitePosts.clear();
                            for (PostModel p : loadedPosts) {
                                whitePosts.add(p);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.sorry_something_went_wrong, Toast.LENGTH_LONG).show();
                            // listener is called here without a null check, so callers of this
                            // method must pass one.
                            listener.loaded(ERROR);
                            return;
                        }
                        // Set only on the success path, after the list has been refilled, so the
                        // flag never claims a load that failed.
                        safePostsLoaded = true;
                        listener.loaded(WHITE_POSTS_LOADED);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DATA error SAFE POSTS", error.toString());
                Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_LONG).show();
                listener.loaded(ERROR);
            }
        });

        // Sharing TAG lets all of this controller's requests be handled together in the queue, as
        // Volley allows cancelling by tag.
        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }

    public void loadPosts(final String cityId, final int offset, final boolean isRefreshing, final Context context, final OnLoadFinishCallback listener) {
        // With a null context no request is made and no callback fires at all, because the
        // response handlers need the context for toasts, resources and the widget refresh.
        if (context != null) {
            String URL = Server.GET_BLACK_LIST +
                    "?cityId=" + cityId + "&limit=" + offset;
            JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.GET, URL, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Date dayBefore = new Date();
                            // currentDay and lastDay both start at the current time; lastDay then
                            // moves back to the date of each post that starts a new day, and
                            // yesterday is now minus one day.
                            Calendar currentDay = Calendar.getInstance();
                            Calendar lastDay = Calendar.getInstance();
                            Calendar postDay = Calendar.getInstance();
                            Calendar yesterday = Calendar.getInstance();
                            yesterday.add(Calendar.DAY_OF_YEAR, -1);
                            Gson gson = new Gson();
                            try {
                                // Both showAbout values are read before the posts are touched, so
                                // a response missing either of them fails with ERROR and leaves
                                // the old posts list unchanged.
                                JSONObject data = response.getJSONObject("data");
                                JSONArray result = data.getJSONArray("posts");
                                int showAboutVersion = data.getInt("showAboutVersion");
                                int showAboutRank = data.getInt("showAboutRank");
                                // The two server values are stored on the shared
                                // SecuritySingleton, where other code can read them after this
                                // load.
                                SecuritySingleton.getInstance(context).showAboutVersion = showAboutVersion;
                                SecuritySingleton.getInstance(context).showAboutRank = showAboutRank;
                                PostModel[] loadedPosts = gson.fromJson(result.toString(), PostModel[].class);
                                // Cleared only after the array and both showAbout values have been
                                // read, so those parse failures keep the previous list.
                                posts.clear();
                                for (PostModel p : loadedPosts) {
                                    postDay.setTime(p.getDateFormat());
                                    // Marks the first post of each earlier day. Example: with
                                    // lastDay on day of year 41, a post on day 41 gets no
                                    // separator, a post on day 40 does and moves lastDay to 40,
                                    // and the next post on day 40 does not. The year test catches
                                    // a post from the previous year whose day-of-year number is
                                    // higher. Because lastDay starts at now, posts from the
                                    // current day never get the flag.
                                    if ((postDay.get(Calendar.DAY_OF_YEAR) < lastDay.get(Calendar.DAY_OF_YEAR)) ||
                                            (postDay.get(Calendar.YEAR) < lastDay.get(Calendar.YEAR))) {
                                        lastDay.setTime(p.getDateFormat());
                                        p.setSeparator(true);
                                    }
                                    // The label is set on every post, flagged or not: yesterday is
                                    // checked before today, and any other day is shown as
                                    // two-digit day, a dot and two-digit month.
                                    if (DateHelper.isSameDay(yesterday, p.getDateFormat())) {
                                        p.setSeparatorText(context.getResources().getString(R.string.yesterday));
                                    } else if (DateHelper.isSameDay(currentDay, p.getDateFormat())) {
                                        p.setSeparatorText(context.getResources().getString(R.string.today));
                                    } else {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");
                                        String dateFormated = dateFormat.format(p.getDateFormat());
                                        p.setSeparatorText(dateFormated);
                                    }
                                    posts.add(p);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.sorry_something_went_wrong, Toast.LENGTH_LONG).show();
                                if (listener != null) listener.loaded(ERROR);
                                return;
                            }
                            // The caller's own listener is told first, then the registered
                            // listeners, and finally the widgets are asked to redraw from the new
                            // list.
                            if (listener != null) listener.loaded(POST_LOADED);
                            notifyListeners(POST_LOADED);
                            notifyWidgetsDataSetChanged(context);

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("DATA error POSTS", error.toString());
                    Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_LONG).show();
                    if (listener != null) listener.loaded(ERROR);
                }
            });

            FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
        }
    }

    /**
     * Load detail of a post from the list of posts
     *
     * @param postId   id of post to be loaded
     * @param context  context of activity and aplication
     * @param listener listener for when posts finish loading
     */
    public void loadPostDetail(final int postId, final Context context, final OnLoadFinishCallback listener) {
        String URL = Server.GET_POST_DETAILS +
                "?postId=" + postId;
        // Looks the post up only in posts, never in whitePosts, so the id must belong to an item
        // already loaded by loadPosts.
        final PostModel post = getPostById(postId);
        // A post already marked as loaded is answered straight away with POST_DETAIL_LOADED and no
        // request, so its detail is fetched at most once until the flag changes.
        if (!post.isLoaded()) {
            JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.GET, URL, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Gson gson = new Gson();
                            try {
                                JSONArray commentsJSONArray = response.getJSONArray("comments");
                                JSONArray changesJSONArray = response.getJSONArray("changes");
                                JSONArray likesJSONArray = response.getJSONArray("likes");
                                // The owner is replaced only when the response has a user object,
                                // and a separate user_id field, when present, overrides the id
                                // parsed from that object.
                                if (response.has("user")) {
                                    JSONObject ownerJSON = response.getJSONObject("user");
                                    UserModel owner = gson.fromJson(ownerJSON.toString(), UserModel.class);
                                    if (response.has("user_id")) {
                                        owner.setId(response.getInt("user_id"));
                                    }
                                    post.setOwner(owner);
                                }
                                // Comments and changes are parsed into arrays before any list is
                                // cleared, so a failure in these lines leaves the post's lists as
                                // they were.
                                CommentModel[] comments = gson.fromJson(commentsJSONArray.toString(), CommentModel[].class);
                                ChangeModel[] changes = gson.fromJson(changesJSONArray.toString(), ChangeModel[].class);
                                post.getCommentsList().clear();
                                for (CommentModel c : comments) {
                                    post.addComment(c);
                                }
                                // The comment count is taken from the refilled list, so it matches
                                // exactly what the detail response returned.
                                post.setComments(post.getCommentsList().size());
                                post.getChangesList().clear();
                                for (ChangeModel ch : changes) {
                                    post.addChange(ch);
                                }
                                post.getLikesList().clear();
                                // Each likes element wraps the liker under a user key; only that
                                // inner object becomes a UserModel, and the like count is then set
                                // from the list size.
                                for (int i = 0; i < likesJSONArray.length(); i++) {
                                    UserModel like = gson.fromJson(likesJSONArray.getJSONObject(i).get("user").toString(), UserModel.class);
                                    post.getLikesList().add(like);
                                }
                                post.setLikes(post.getLikesList().size());
                                // loaded is set last, so if created_at is missing the lists are
                                // already refilled but the flag stays false and the next call
                                // fetches the detail again.
                                post.setCreatedAt(response.getString("created_at"));
                                post.setLoaded(true);
                                if (listener != null) listener.loaded(POST_DETAIL_LOADED);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.sorry_something_went_wrong, Toast.LENGTH_LONG).show();
                                if (listener != null) listener.loaded(ERROR);
                                return;
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("DATA error POST DETAIL", error.toString());
                    Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_LONG).show();
                    if (listener != null) listener.loaded(ERROR);
                }
            });

            FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
        } else {
            if (listener != null) listener.loaded(POST_DETAIL_LOADED);
        }
    }

    /**
     * Upload new post on the server
     *
     * @param stationId   id of stations where user is checking inspectors
     * @param directionId id of direction in which to check for inspector. aka where are they riding
     * @param line        line of vehicle
     * @param note        commnent from user
     * @param cityId      id of city where vehicle us riding
     * @param count       how many inspecotrs
     * @param type        what type of inspectors
     * @param userId      id of current user
     * @param context     context of activity and aplication
     * @param listener    listener for when posts finish loading
     */
    public void uploadPost(final int stationId, final int directionId, final String line, final String note, final String cityId,
                           final int count, final int type, final int userId,
                           final Context context, final OnLoadFinishCallback listener) {
        String URL = Server.ADD_POST;
        JSONObject data = new JSONObject();
        try {
            data.put("stationId", stationId);
            // A directionId of 0 is left out of the request entirely instead of being sent as
            // zero.
            if (directionId != 0) data.put("directionId", directionId);
            // line and note are URL-encoded as UTF-8 inside the JSON body, so a space reaches the
            // server as a plus sign.
            data.put("line", URLEncoder.encode(line, "utf-8"));
            data.put("note", URLEncoder.encode(note, "utf-8"));
            data.put("count", count);
            data.put("type", type);
            data.put("cityId", cityId);
            data.put("userId", userId);
            data.put("json", "true");
        } catch (JSONException e1) {
            // An exception stops filling the object, so the request is still sent, carrying only
            // the keys put before the failure.
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.POST, URL, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The server can report failure inside a successful HTTP response; any
                        // error object ends in ERROR, and only the STATION_ALREADY_MARKED message
                        // gets its own toast.
                        if (response.has("error")) {
                            try {
                                JSONObject error = response.getJSONObject("error");
                                String msg = error.getString("msg");
                                if (msg.equalsIgnoreCase("STATION_ALREADY_MARKED")) {
                                    Toast.makeText(context, R.string.already_marked, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (listener != null) listener.loaded(ERROR);
                            return;
                        }
                        if (listener != null) listener.loaded(POST_ADDED);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DATA error ADD POST", error.toString());
                String message = VolleyErrorHelper.getMessage(error, context);
                // Only the no-internet and generic messages, compared case-insensitively with the
                // app's own strings, count as retryable; any other message is just shown to the
                // user.
                if (message.equalsIgnoreCase(context.getResources().getString(R.string.no_internet))
                        || message.equalsIgnoreCase(context.getResources().getString(R.string.generic_error))) {
                    PostModel post = new PostModel();
                    post.setStationId(stationId);
                    post.setDirectionId(directionId);
                    // The offline copy keeps line and note as typed, unencoded, unlike the request
                    // body.
                    post.setLine(line);
                    post.setNote(note);
                    post.setCount(count);
                    post.setType(type);
                    // The stored post is marked not safe and gets the current local time in
                    // year-month-day hour:minute:second form as its date.
                    post.setSafe(false);
                    UserModel userModel = new UserModel();
                    userModel.setId(userId);
                    post.setUser(userModel);
                    post.setCityId(cityId);
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    post.setDate(df.format(cal.getTime()));

                    PostContract db = new PostContract(context);
                    db.addPost(post);
                    Toast.makeText(context, R.string.saved_to_the_db, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
                // ERROR is sent even after the post was saved locally, so callers cannot tell a
                // queued post from a lost one by the tag alone.
                if (listener != null) listener.loaded(ERROR);
            }
        });

        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }

    /**
     * Sends a like for postId by userId; on success the listener gets POST_LIKED and no cached
     * post or count is changed here.
     */
    public void likePost(final int postId, final int userId, final Context context, final OnLoadFinishCallback listener) {
        String URL = Server.LIKE_POST;
        JSONObject data = new JSONObject();
        try {
            data.put("userId", userId);
            data.put("postId", postId);
            data.put("json", "true");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.POST, URL, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("error")) {
                                JSONObject errorObject = response.getJSONObject("error");
                                String message = errorObject.getString("msg");
                                // The server messages are matched as written, ALLREADY_LIKED and
                                // OWN_POST; any other error message ends in ERROR with no toast.
                                if (message.equalsIgnoreCase("ALLREADY_LIKED")) {
                                    Toast.makeText(context, R.string.already_like, Toast.LENGTH_SHORT).show();
                                } else if (message.equalsIgnoreCase("OWN_POST")) {
                                    Toast.makeText(context, R.string.like_own, Toast.LENGTH_SHORT).show();
                                }
                                if (listener != null) listener.loaded(ERROR);
                                return;
                            }
                        } catch (JSONException e) {
                            // A malformed error object is only logged, and execution falls through
                            // to report POST_LIKED.
                            e.printStackTrace();
                        }
                        if (listener != null) listener.loaded(POST_LIKED);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DATA error LIKE POST", error.toString());
                String message = VolleyErrorHelper.getMessage(error, context);
                // Same retry rule as uploadPost: on no-internet or generic failure the like is
                // stored as a LikeModel with a current timestamp.
                if (message.equalsIgnoreCase(context.getResources().getString(R.string.no_internet))
                        || message.equalsIgnoreCase(context.getResources().getString(R.string.generic_error))) {

                    LikeModel likeModel = new LikeModel();
                    likeModel.setUserId(userId);
                    likeModel.setPostId(postId);

                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    likeModel.setDate(df.format(cal.getTime()));

                    LikeContract db = new LikeContract(context);
                    db.addLike(likeModel);
                    Toast.makeText(context, R.string.saved_to_the_db, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                if (listener != null) listener.loaded(ERROR);
            }
        });

        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }

    /**
     * Selects whether updatePost confirms that the reported situation still holds or cancels it.
     */
    public enum UpdatePostType {STILL_THERE, CLEAR}

    /**
     * STILL_THERE posts to UPDATE_POST and CLEAR to CANCEL_POST; the success body is ignored and
     * the listener always gets POST_UPDATED.
     */
    public void updatePost(final int postId, final int userId, final UpdatePostType type, final Context context, final OnLoadFinishCallback listener) {
        String URL = "";
        switch (type) {
            case STILL_THERE:
                URL = Server.UPDATE_POST;
                break;
            case CLEAR:
                URL = Server.CANCEL_POST;
                break;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("userId", userId);
            data.put("postId", postId);
            data.put("json", "true");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.POST, URL,
                data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) listener.loaded(POST_UPDATED);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DATA error UPDATE", error.toString());
                String message = VolleyErrorHelper.getMessage(error, context);
                if (message.equalsIgnoreCase(context.getResources().getString(R.string.no_internet))
                        || message.equalsIgnoreCase(context.getResources().getString(R.string.generic_error))) {
                    UpdatePostModel updatePostModel = new UpdatePostModel();
                    updatePostModel.setUserId(userId);
                    updatePostModel.setPostId(postId);
                    // The enum is stored in the local table as a number, 0 for STILL_THERE and 1
                    // for CLEAR.
                    if (type == UpdatePostType.STILL_THERE)
                        updatePostModel.setType(0);
                    else
                        updatePostModel.setType(1);

                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    updatePostModel.setDate(df.format(cal.getTime()));
                    UpdatePostContract db = new UpdatePostContract(context);
                    db.addUpdate(updatePostModel);
                    Toast.makeText(context, R.string.saved_to_the_db, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                if (listener != null) listener.loaded(ERROR);
            }
        });

        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }

    /**
     * Sends a comment on a post; success only reports COMMENT_ADDED and does not add the comment
     * to the cached post, so its detail must be reloaded to show it.
     */
    public void commentPost(final int postId, final int userId, final String message, final Context context, final OnLoadFinishCallback listener) {
        String URL = Server.ADD_COMMENT;
        JSONObject data = new JSONObject();
        try {
            data.put("userId", userId);
            data.put("postId", postId);
            // The comment text is URL-encoded for the server but stored raw in the offline copy
            // below.
            data.put("comment", URLEncoder.encode(message, "utf-8"));
            data.put("json", "true");
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.POST, URL,
                data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) listener.loaded(COMMENT_ADDED);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DATA error COMMENT", error.toString());
                String errorMessage = VolleyErrorHelper.getMessage(error, context);
                if (errorMessage.equalsIgnoreCase(context.getResources().getString(R.string.no_internet))
                        || errorMessage.equalsIgnoreCase(context.getResources().getString(R.string.generic_error))) {
                    CommentModel commentModel = new CommentModel();
                    UserModel userModel = new UserModel();
                    userModel.setId(userId);
                    commentModel.setUser(userModel);
                    commentModel.setPostId(postId);

                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    commentModel.setDate(df.format(cal.getTime()));
                    // The offline comment has a user holding only the id, the post id, the current
                    // timestamp and the text as typed.
                    commentModel.setComment(message);
                    CommentContract db = new CommentContract(context);
                    db.addComment(commentModel);
                    Toast.makeText(context, R.string.saved_to_the_db, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_LONG).show();
                }
                if (listener != null) listener.loaded(ERROR);
            }
        });

        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }

    /**
     * Report post as bad
     *
     * @param postId   id of post that i repoeted
     * @param userId   id of user that is rporting
     * @param context  context of activity and aplication
     * @param listener listener for when process finish
     */
    public void bonzePost(final int postId, final int userId, final Context context, final OnLoadFinishCallback listener) {
        String URL = Server.MARK_BAD_POST;
        JSONObject data = new JSONObject();
        try {
            data.put("userId", userId);
            data.put("postId", postId);
            data.put("json", "true");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.POST, URL,
                data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On success the reported post is dropped from the cached posts list so it
                // disappears without a reload; whitePosts is not touched.
                PostModel removedPost = null;
                for (PostModel p : posts) {
                    if (p.getId() == postId) {
                        removedPost = p;
                        break;
                    }
                }
                // If no id matched, removedPost stays null and remove(null) only takes out a null
                // element, if there is one.
                posts.remove(removedPost);
                if (listener != null) listener.loaded(POST_BONZE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DATA error REPORT", error.toString());
                Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_LONG).show();
                if (listener != null) listener.loaded(ERROR);
            }
        });

        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }

    /**
     * Unlike the other write methods this is a GET, with all three ids in the query string, and it
     * has no offline fallback.
     */
    public void banUser(final int banUserId, final int reportUserId, final int postId,
                        final Context context, final OnLoadFinishCallback listener) {
        String URL = Server.BAN_USER;
        URL += "?banUserId=" + banUserId + "&reportUserId=" + reportUserId;
        URL += "&postId=" + postId;

        JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // As in uploadPost, an error object inside a successful response ends in ERROR;
                // only ALREADY_BANNED gets a toast.
                if (response.has("error")) {
                    try {
                        JSONObject error = response.getJSONObject("error");
                        String msg = error.getString("msg");
                        if (msg.equalsIgnoreCase("ALREADY_BANNED")) {
                            Toast.makeText(context, R.string.already_banned, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) listener.loaded(PostController.ERROR);
                    return;
                }
                if (listener != null) listener.loaded(PostController.BAN_USER);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DATA error BAN", error.toString());
                Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_LONG).show();
                if (listener != null) listener.loaded(ERROR);
            }
        });

        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }

    /**
     * Besides testing membership by id, replaces the cached entry with the given post in place
     * when one matches, and returns false without adding anything when none does.
     */
    private boolean isInList(PostModel post) {
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).getId() == post.getId()) {
                posts.set(i, post);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the widget provider an APPWIDGET_UPDATE broadcast listing every widget id of that
     * provider, so each one redraws.
     */
    public void notifyWidgetsDataSetChanged(Context context) {
        Intent intent = new Intent(context, FareBanditWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The ids are collected from AppWidgetManager for this provider; with no widgets placed
        // the array is empty and the broadcast changes nothing.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, FareBanditWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
        // On versions above Honeycomb, where collection widgets exist, the list view with id list
        // is also told its data changed so its items are fetched again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(ids, R.id.list);
        }
    }
}
