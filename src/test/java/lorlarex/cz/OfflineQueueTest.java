/*
 * Tests the offline queue end to end. Items are written into the local post, update, comment and
 * like tables with backdated timestamps; a safe mark is a post with the safe flag set. A
 * connectivity broadcast must start SendDataInQueService, which is then run by hand and should
 * send only the fresh items to the stub server and empty every table. With no connection the
 * service must keep each item queued under a new date. The broadcast should start the service only
 * when something is queued, and only once for each connection.
 */
package lorlarex.cz;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import lorlarex.cz.database.CommentContract;
import lorlarex.cz.database.LikeContract;
import lorlarex.cz.database.PostContract;
import lorlarex.cz.database.UpdatePostContract;
import lorlarex.cz.model.CommentModel;
import lorlarex.cz.model.DatedModel;
import lorlarex.cz.model.LikeModel;
import lorlarex.cz.model.PostModel;
import lorlarex.cz.model.UpdatePostModel;
import lorlarex.cz.model.UserModel;
import lorlarex.cz.service.SendDataInQueService;
import stubs.server.Change;
import stubs.server.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfflineQueueTest extends AppTest {

    /**
     * Uses the same "yyyy-MM-dd HH:mm:ss" pattern the queued dates are stored in. For example, 75
     * gives a time one hour and fifteen minutes before now. The 60_000L literal makes the product
     * a long, so large values cannot overflow int.
     */
    private static String minutesAgo(int minutes) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60_000L));
    }

    private static UserModel user(int id) {
        UserModel user = new UserModel();
        user.setId(id);
        return user;
    }

    /**
     * The safe flag picks both the line and the user: safe marks use "linka 7" and user 3, reports
     * use "C" and user 2. This lets the server-side assertions tell the two kinds apart.
     */
    private void queuePost(int stationId, boolean safe, int minutesAgo) {
        PostModel post = new PostModel();
        post.setStationId(stationId);
        post.setLine(safe ? "linka 7" : "C");
        post.setNote("");
        post.setCount(1);
        post.setType(1);
        post.setSafe(safe);
        post.setUser(user(safe ? 3 : 2));
        post.setCityId("1");
        post.setDate(minutesAgo(minutesAgo));
        new PostContract(app).addPost(post);
    }

    /**
     * Every queued update is by user 3 with type 0; only the post and its age vary.
     */
    private void queueUpdate(int postId, int minutesAgo) {
        UpdatePostModel update = new UpdatePostModel();
        update.setPostId(postId);
        update.setUserId(3);
        update.setType(0);
        update.setDate(minutesAgo(minutesAgo));
        new UpdatePostContract(app).addUpdate(update);
    }

    /**
     * Every comment targets post 1 as user 2, so the text alone identifies which comment reached
     * the server.
     */
    private void queueComment(String text, int minutesAgo) {
        CommentModel comment = new CommentModel();
        comment.setPostId(1);
        comment.setUser(user(2));
        comment.setComment(text);
        comment.setDate(minutesAgo(minutesAgo));
        new CommentContract(app).addComment(comment);
    }

    /**
     * Always five minutes old, so the like counts as fresh in every test.
     */
    private void queueLike() {
        LikeModel like = new LikeModel();
        like.setPostId(2);
        like.setUserId(2);
        like.setDate(minutesAgo(5));
        new LikeContract(app).addLike(like);
    }

    /** Sets the connection and sends the connectivity broadcast; returns the service started, if any. */
    private Intent connectivityChange(boolean connected) throws Exception {
        // A null active network stands for offline, and a connected Wi-Fi info stands for online.
        // The idle lets the receiver handle the broadcast before the started service is read.
        // Robolectric's getNextStartedService removes what it returns, so each call sees only what
        // this broadcast started.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * The entries 1 to 4 minutes old are fresh; those 75 and 120 minutes old are expected to be
     * dropped. That leaves one report, one safe mark, one update, one comment and one like to
     * send.
     */
    @Test
    public void comingOnlineSendsTheQueueAndDropsStaleItems() throws Exception {
        queuePost(106, false, 2);
        queuePost(104, true, 1);
        queuePost(105, false, 120);
        queuePost(104, true, 75);
        queueUpdate(2, 3);
        queueUpdate(4, 75);
        queueComment("Ještě tam jsou?", 4);
        queueComment("stale", 75);
        queueLike();

        Intent started = connectivityChange(true);
        // Robolectric records the service start but does not run it, so the captured intent is fed
        // to buildService by hand on the next line.
        assertEquals(new ComponentName(app, SendDataInQueService.class), started.getComponent());
        Robolectric.buildService(SendDataInQueService.class, started).create().startCommand(0, 1);
        idleUntil(() -> app.getString(R.string.request_send).equals(toast()));
        // Likes are awaited with == and the others with >=, so the wait ends once everything has
        // arrived. Any extra item sent then fails the exact counts below.
        idleUntil(() -> server.state.likes.size() == 3 && server.state.comments.size() >= 3
                && server.state.changes.size() >= 3 && server.state.posts.size() >= 6 && server.state.safeMarks.size() >= 3);
        idle();

        // Reads under the same lock that guards server.state, so the counts and items come from
        // one consistent state.
        synchronized (server.state) {
            // One more than the five posts and two marks, changes and comments the server starts
            // with. This proves none of the stale items was sent.
            assertEquals("only the fresh items are sent", "6 3 3 3", server.state.posts.size() + " "
                    + server.state.safeMarks.size() + " " + server.state.changes.size() + " " + server.state.comments.size());
            // The new items sit at the end of each list: index 5 for posts, index 2 for the
            // others.
            Post post = server.state.posts.get(5);
            Change change = server.state.changes.get(2);
            assertEquals("106 2, 104 3 linka 7, 2 1, Ještě tam jsou?, 2 2", post.stationId + " " + post.userId + ", "
                    + server.state.safeMarks.get(2).stationId + " " + server.state.safeMarks.get(2).userId + " "
                    + server.state.safeMarks.get(2).line + ", "
                    + change.postId + " " + change.type + ", " + server.state.comments.get(2).comment + ", "
                    + server.state.likes.get(2).postId + " " + server.state.likes.get(2).userId);
        }
        // The tables must be empty, so the stale items are deleted rather than left for a later
        // run.
        assertTrue(new PostContract(app).getPosts().isEmpty());
        assertTrue(new UpdatePostContract(app).getUpdatePosts().isEmpty());
        assertTrue(new CommentContract(app).getComments().isEmpty());
        assertTrue(new LikeContract(app).getLikes().isEmpty());
    }

    @Test
    public void sendingWithoutConnectionKeepsEverythingQueued() throws Exception {
        // Same fresh set as above, but nothing can be sent.
        queuePost(106, false, 2);
        queuePost(104, true, 1);
        queueUpdate(2, 3);
        queueComment("Ještě tam jsou?", 4);
        queueLike();
        offline();

        // Started directly, without the broadcast, because the receiver would not start it while
        // offline.
        Robolectric.buildService(SendDataInQueService.class).create().startCommand(0, 1);
        // Every item was queued 1 to 4 minutes ago, so passing the date check means each one was
        // rewritten with a new date instead of being dropped or kept as it was.
        idleUntil(() -> requeued(new PostContract(app).getPosts(), 2) && requeued(new UpdatePostContract(app).getUpdatePosts(), 1)
                && requeued(new CommentContract(app).getComments(), 1) && requeued(new LikeContract(app).getLikes(), 1));
        // The server still holds only its starting five posts.
        assertEquals(5, server.state.posts.size());
    }

    /** True when the table holds that many items, all queued again in the last minute. */
    private static boolean requeued(List<? extends DatedModel> items, int count) {
        // Returns false on the first item older than 60 s; for example, one dated two minutes ago
        // fails. With no items it passes only for a count of 0.
        for (DatedModel item : items) {
            if (item.getDateFormat().getTime() < System.currentTimeMillis() - 60_000) return false;
        }
        return items.size() == count;
    }

    /**
     * With an empty queue a connection starts nothing. With one like queued, the first connection
     * starts the service, a repeated connected broadcast does not, and disconnecting does not.
     * Reconnecting starts it again, because the like was never sent.
     */
    @Test
    public void serviceStartsOncePerConnectionAndOnlyWithSomethingQueued() throws Exception {
        assertNull(connectivityChange(true));

        queueLike();
        assertFalse(connectivityChange(true) == null);
        assertNull(connectivityChange(true));
        assertNull(connectivityChange(false));
        assertFalse(connectivityChange(true) == null);
    }
}
