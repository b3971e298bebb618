/*
 * Drives the post detail screen from the main list against the stub server. start selects city 1
 * and waits for its four posts. openRow taps a row, checks that the tap started
 * PostDetailActivity, builds it from that same intent and waits until the post is loaded. The
 * tests then click buttons and check server state, toasts, row counts and the result the detail
 * sets for the list. The fields main, detail and started are shared by the helpers, and each
 * openRow replaces the last two.
 */
package lorlarex.cz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.activity.PostDetailActivity;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.database.CommentContract;
import lorlarex.cz.database.LikeContract;
import lorlarex.cz.database.UpdatePostContract;
import lorlarex.cz.utils.PermissionSettings;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.server.Ban;
import stubs.server.Change;
import stubs.server.Comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostDetailTest extends AppTest {

    private MainActivity main;
    private Activity detail;
    /**
     * Kept so the detail's result can be handed back to the list as the answer to this intent.
     */
    private Intent started;

    /** Starts the app on city 1's list (posts 1, 2, 3, 4, newest first). */
    private void start() throws Exception {
        selectCity("1");
        main = startMain();
        idleUntil(() -> PostController.getInstance().getPosts().size() == 4);
    }

    /** Taps the list's row and opens the detail with the intent the tap started. */
    private void openRow(int row) throws Exception {
        // Row 0 opens post 1 and row 1 opens post 2, as the later assertions on post_position and
        // post ids show.
        list(main).getWrappedList().performItemClick(null, row, row);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the whole create, start and resume sequence, so the screen is ready for
        // clicks.
        detail = Robolectric.buildActivity(PostDetailActivity.class, started).setup().get();
        int id = started.getIntExtra("post_position", 0);
        // The post_position extra holds the post id, which is used here to wait for its data.
        idleUntil(() -> PostController.getInstance().getPostById(id).isLoaded());
    }

    private static StickyListHeadersListView list(Activity main) {
        return (StickyListHeadersListView) main.findViewById(R.id.stickyListHeadersListView);
    }

    private void click(int id) throws Exception {
        detail.findViewById(id).performClick();
        idle();
    }

    private int rows(int listId) {
        // Counts the adapter's items, not the visible child views.
        return ((ListView) detail.findViewById(listId)).getAdapter().getCount();
    }

    private String likes() {
        return ((TextView) detail.findViewById(R.id.likesTxt)).getText().toString();
    }

    /**
     * Presses the positive button of whichever dialog is currently shown.
     */
    private void ok() throws Exception {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The comment dialog has its own okBtn rather than an AlertDialog button, so the text is set
     * and that view is clicked.
     */
    private void comment(String text) throws Exception {
        click(R.id.commentBtn);
        ((EditText) dialog().findViewById(R.id.messageEditText)).setText(text);
        dialog().findViewById(R.id.okBtn).performClick();
        idle();
    }

    /**
     * Needs both RESULT_OK and the post_updated extra. post_changed is a separate extra, set after
     * comments and likes.
     */
    private boolean updated() {
        return shadowOf(detail).getResultCode() == Activity.RESULT_OK
                && shadowOf(detail).getResultIntent().getBooleanExtra("post_updated", false);
    }

    /**
     * User 2 sees post 1 with two comments, one change and likes by admin and newbie. The bad-post
     * button stays hidden at this user's rank.
     */
    @Test
    public void rowOpensDetailWithCommentsChangesLikesAndACommentReachesTheServer() throws Exception {
        logIn(2);
        start();
        openRow(0);

        assertEquals(1, detail.getIntent().getIntExtra("post_position", 0));
        assertEquals(2, rows(R.id.commentsList));
        assertEquals(1, rows(R.id.changesList));
        assertEquals("Thanks (2): admin, newbie", likes());
        assertEquals(View.GONE, detail.findViewById(R.id.badPostBtn).getVisibility());

        // An empty comment is refused before any request, so the server still has two comments.
        comment("");
        assertEquals(app.getString(R.string.fill_comment), toast());
        assertEquals(2, server.state.comments.size());

        comment("Už odešli");
        idleUntil(() -> server.state.comments.size() == 3);
        Comment sent = server.state.comments.get(2);
        assertEquals("Už odešli", sent.comment);
        assertEquals(2, sent.userId);
        idleUntil(() -> rows(R.id.commentsList) == 3);
        // RESULT_OK with post_changed tells the list that the post needs reloading.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("post_changed", false));
    }

    /**
     * Post 1 belongs to user 2, so the like is refused and no result is set (code 0). Post 2 takes
     * one like from rider, and a second one is refused with already_like. The server ends with its
     * two likes plus this one.
     */
    @Test
    public void likeOwnPostRefusedLikeOtherCountsOnceOnly() throws Exception {
        logIn(2);
        start();
        openRow(0);
        click(R.id.likeBtn);
        idleUntil(() -> app.getString(R.string.like_own).equals(toast()));
        assertEquals(0, shadowOf(detail).getResultCode());

        openRow(1);
        click(R.id.likeBtn);
        idleUntil(() -> likes().equals("Thanks (1): rider"));
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("post_changed", false));
        click(R.id.likeBtn);
        idleUntil(() -> app.getString(R.string.already_like).equals(toast()));
        assertEquals(3, server.state.likes.size());
    }

    @Test
    public void stillThereThenGoneChangeThePostOnTheServer() throws Exception {
        logIn(2);
        start();
        openRow(1);
        // Saved so the test can check that stillThere moves the post's date forward.
        long before = server.state.post(2).date;

        click(R.id.stillThereBtn);
        idleUntil(() -> rows(R.id.changesList) == 1);
        Change change = server.state.changes.get(server.state.changes.size() - 1);
        assertEquals(2, change.postId);
        assertEquals(1, change.type);
        assertTrue(server.state.post(2).date > before);
        assertTrue(updated());

        // The second change, gone, must cancel the post on the server.
        click(R.id.goneBtn);
        idleUntil(() -> rows(R.id.changesList) == 2);
        assertTrue(server.state.post(2).canceled);

        // the list, given the detail's result, reloads and shows the post canceled
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        idleUntil(() -> PostController.getInstance().getPostById(2).getCanceled());
    }

    @Test
    public void rankFiveMarksABadPostAndTheDetailCloses() throws Exception {
        // Raising user 1's rank to MARK_BAD_POST makes the button visible. Marking closes the
        // detail, records the marker on the server, and drops the post from the controller's list,
        // leaving 3 of 4.
        server.state.user(1).rank = PermissionSettings.MARK_BAD_POST;
        logIn(1);
        start();
        openRow(0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.badPostBtn).getVisibility());

        click(R.id.badPostBtn);
        idleUntil(() -> detail.isFinishing());
        assertTrue(server.state.post(1).bad);
        assertEquals(1, server.state.post(1).badByUserId);
        assertTrue(updated());
        assertEquals(3, PostController.getInstance().getPosts().size());
    }

    /**
     * The question names post 2's author, admin. The ban links banned user 1, reporter 2 and post
     * 2. A second ban of the same author is refused with already_banned and adds no record.
     */
    @Test
    public void banTheAuthorAfterTheQuestionOnceOnly() throws Exception {
        logIn(2);
        start();
        openRow(1);

        click(R.id.banBtn);
        assertEquals(app.getString(R.string.ban_him, "admin"), shadowOf((AlertDialog) dialog()).getMessage().toString());
        ok();
        idleUntil(() -> server.state.bans.size() == 1);
        Ban ban = server.state.bans.get(0);
        assertEquals(1, ban.banUserId);
        assertEquals(2, ban.reportUserId);
        assertEquals(2, ban.postId);
        idleUntil(this::updated);

        click(R.id.banBtn);
        ok();
        idleUntil(() -> app.getString(R.string.already_banned).equals(toast()));
        assertEquals(1, server.state.bans.size());
    }

    /**
     * With no login, the like is denied by toast, the comment opens no dialog, and the server
     * keeps its two likes.
     */
    @Test
    public void loggedOutActionsAreDenied() throws Exception {
        start();
        openRow(1);
        click(R.id.likeBtn);
        assertEquals(app.getString(R.string.access_denied), toast());
        click(R.id.commentBtn);
        assertFalse(dialog() != null && dialog().isShowing());
        assertEquals(2, server.state.likes.size());
    }

    /**
     * Going offline after the detail has loaded means the post came from the server, while each
     * action is stored locally with its toast. The queued gone update has type 1. No result is set
     * and post 2 stays uncanceled on the server.
     */
    @Test
    public void offlineLikeCommentAndUpdateAreQueued() throws Exception {
        logIn(2);
        start();
        openRow(1);
        offline();

        click(R.id.likeBtn);
        idleUntil(() -> new LikeContract(app).getLikes().size() == 1);
        assertEquals(app.getString(R.string.saved_to_the_db), toast());
        assertEquals(2, new LikeContract(app).getLikes().get(0).getPostId());

        comment("Offline");
        idleUntil(() -> new CommentContract(app).getComments().size() == 1);
        assertEquals("Offline", new CommentContract(app).getComments().get(0).getComment());

        click(R.id.goneBtn);
        idleUntil(() -> new UpdatePostContract(app).getUpdatePosts().size() == 1);
        assertEquals(2, new UpdatePostContract(app).getUpdatePosts().get(0).getPostId());
        assertEquals(1, new UpdatePostContract(app).getUpdatePosts().get(0).getType());
        assertEquals(0, shadowOf(detail).getResultCode());
        assertFalse(server.state.post(2).canceled);
    }

    @Test
    public void longPressInTheListBansTheAuthor() throws Exception {
        logIn(2);
        start();
        ListView rows = list(main).getWrappedList();
        // The long-press listener is called directly with position 1, post 2, and shows the same
        // ban question as the detail.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        idle();
        assertEquals(app.getString(R.string.ban_him, "admin"), shadowOf((AlertDialog) dialog()).getMessage().toString());
        ok();
        idleUntil(() -> server.state.bans.size() == 1);
        assertEquals(1, server.state.bans.get(0).banUserId);
        assertEquals(2, server.state.bans.get(0).postId);
    }
}
