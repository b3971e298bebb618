/*
 * Drains four locally stored queues of user actions (new posts, post updates, comments and likes)
 * by reading each database table, sending every item to the server and deleting it from the table.
 * It runs on the IntentService worker thread, so the queues are handled one after another in a
 * fixed order. The closing toast goes through a Handler made on the main thread in onCreate.
 * Posts, updates and comments older than POST_MINUTE_LIMIT minutes are dropped instead of sent;
 * likes have no age limit.
 */
package lorlarex.cz.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import lorlarex.cz.R;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.database.CommentContract;
import lorlarex.cz.database.LikeContract;
import lorlarex.cz.database.PostContract;
import lorlarex.cz.database.UpdatePostContract;
import lorlarex.cz.model.CommentModel;
import lorlarex.cz.model.LikeModel;
import lorlarex.cz.model.PostModel;
import lorlarex.cz.model.UpdatePostModel;
import lorlarex.cz.server.JsonUTF8Request;
import lorlarex.cz.server.Server;
import lorlarex.cz.utils.VolleyErrorHelper;

public class SendDataInQueService extends IntentService {

    /**
     * Age limit in whole minutes; integer division truncates the age, so an item 15 min 59 s old
     * counts as 15 and is still sent, while one 16 minutes old is dropped.
     */
    public final static int POST_MINUTE_LIMIT = 15;
    private Handler handler;

    public SendDataInQueService() {
        super("SendPostInQueService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so runnables posted from
        // onHandleIntent's worker thread show their toast on the main thread.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PostContract postContractDb = new PostContract(getApplicationContext());
        if(postContractDb.getPosts().size() > 0){
            sendPostInQue(getApplicationContext());
        }

        UpdatePostContract updatePostContractDb = new UpdatePostContract(getApplicationContext());
        if(updatePostContractDb.getUpdatePosts().size() > 0){
           sendUpdatePostInQue(getApplicationContext());
        }

        CommentContract commentContractDb = new CommentContract(getApplicationContext());
        if(commentContractDb.getComments().size() > 0){
            sendComment(getApplicationContext());
        }

        LikeContract likeContractDb = new LikeContract(getApplicationContext());
        if(likeContractDb.getLikes().size() > 0){
            sendLikes(getApplicationContext());
        }

        // Posted whatever was found or sent, while requests may still be in flight, so it reports
        // hand-off rather than server success.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SendDataInQueService.this,R.string.request_send,Toast.LENGTH_LONG).show();
            }
        });
    }

    private void sendPostInQue(final Context context) {
        PostController controller = PostController.getInstance();
        Calendar calStart = Calendar.getInstance();
        PostContract db = new PostContract(context);
        final ArrayList<PostModel> waitingPosts = db.getPosts();
        for (final PostModel p : waitingPosts) {
            // All items are measured against one instant taken before the loop; a post dated 10:00
            // checked at 10:14:30 is 870000 ms old, which divides to 14 minutes.
            long diffDate = calStart.getTime().getTime() - p.getDateFormat().getTime();
            final long diffMinutes = diffDate / (60 * 1000);
            if (diffMinutes <= POST_MINUTE_LIMIT) {
                if (p.isSafe()) {
                    sendSafePostInQue(db, p);
                } else {
                    controller.uploadPost(p.getStationId(), p.getDirectionId(), p.getLine(), p.getNote(),
                                                p.getCityId(), p.getCount(), p.getType(), p.getUser().getId(),
                                                context,null);
                    // Removed as soon as the controller call returns, keyed by the date string,
                    // without waiting for the server's answer.
                    db.removePost(p.getDate());
                }
            } else {
                db.removePost(p.getDate());
            }
        }
    }

    private void sendSafePostInQue(final PostContract db, final PostModel safePost){
        // Only the line is URL-encoded; the ids and type are appended as they are.
        String URL = Server.TAKE_STATION + "?userId=" + safePost.getUser().getId() + "&stationId=" +
                safePost.getStationId() + "&cityId=" + safePost.getCityId() + "&type=" +
                safePost.getType() + "&line=" + Uri.encode(safePost.getLine());

        JsonUTF8Request addReq =  new JsonUTF8Request(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DATA error", error.toString());
                String errorMessage = VolleyErrorHelper.getMessage(error, getApplicationContext());
                // keep the post queued when it failed only because of connection problems
                if (errorMessage.equalsIgnoreCase(getApplicationContext().getResources().getString(R.string.no_internet)) ||
                        errorMessage.equalsIgnoreCase(getApplication().getResources().getString(R.string.generic_error))) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // Restamping with the current time gives the re-queued post a fresh 15-minute
                    // window on the next run.
                    safePost.setDate(df.format(cal.getTime()));
                    PostContract db = new PostContract(getApplicationContext());
                    db.addPost(safePost);
                } else {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

        FareBanditApplication.getInstance().addToRequestQueue(addReq, "add_white_station");
        // Runs as soon as the request is queued, using the date read from the table, so the row is
        // gone even if the request later fails; the error listener then stores a new row under a
        // new date.
        db.removePost(safePost.getDate());
    }

    private void sendUpdatePostInQue(final Context context) {
        PostController controller = PostController.getInstance();
        Calendar calStart = Calendar.getInstance();
        UpdatePostContract db = new UpdatePostContract(context);
        ArrayList<UpdatePostModel> waitingPosts = db.getUpdatePosts();
        for (final UpdatePostModel p : waitingPosts) {
            long diffDate = calStart.getTime().getTime() - p.getDateFormat().getTime();
            final long diffMinutes = diffDate / (60 * 1000);
            if (diffMinutes <= POST_MINUTE_LIMIT) {
                // Type 0 maps to STILL_THERE; any other value maps to CLEAR.
                PostController.UpdatePostType type = (p.getType() == 0 ? PostController.UpdatePostType.STILL_THERE : PostController.UpdatePostType.CLEAR);
                controller.updatePost(p.getPostId(), p.getUserId(), type, context, null);
            }
            // Each update is deleted whether it was sent or had expired.
            db.removeUpdatePost(p.getDate());
        }
    }

    private void sendComment(final Context context) {
        PostController controller = PostController.getInstance();
        Calendar calStart = Calendar.getInstance();
        CommentContract db = new CommentContract(context);
        ArrayList<CommentModel> comments = db.getComments();
        for (final CommentModel comment : comments) {
            long diffDate = calStart.getTime().getTime() - comment.getDateFormat().getTime();
            final long diffMinutes = diffDate / (60 * 1000);
            if (diffMinutes <= POST_MINUTE_LIMIT) {
                controller.commentPost(comment.getPostId(), comment.getUser().getId(), comment.getComment(), context, null);
            }
            db.removeComment(comment.getDate());
        }
    }

    /**
     * Likes carry no age check: each one is sent and deleted however old it is.
     */
    private void sendLikes(final Context context){
        PostController controller = PostController.getInstance();
        LikeContract db = new LikeContract(context);
        ArrayList<LikeModel> likes = db.getLikes();
        for (final LikeModel like : likes) {
            controller.likePost(like.getPostId(), like.getUserId(), context, null);
            db.removeLike(like.getDate());
        }
    }
}
