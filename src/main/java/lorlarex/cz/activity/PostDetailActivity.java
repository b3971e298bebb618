/*
 * Shows one report's detail and lets a logged-in user act on it. The activity only hosts
 * PostDetailFragment. That fragment takes the report from the PostController singleton by the
 * intent's id, draws the cached data at once, then asks the controller for the full detail and
 * redraws when it arrives. Each button calls the controller, or first opens a dialog whose answer
 * returns through onActivityResult. Every success lands in loaded, which records a flag for the
 * caller and reloads the detail; a bad-post mark closes the screen instead.
 */
package lorlarex.cz.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import lorlarex.cz.R;
import lorlarex.cz.adapter.CommentListAdapter;
import lorlarex.cz.adapter.PostListAdapter;
import lorlarex.cz.adapter.StatusListAdapter;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.dialog.EditTextDialog;
import lorlarex.cz.dialog.QuestionDialog;
import lorlarex.cz.interfaces.OnLoadFinishCallback;
import lorlarex.cz.model.PostModel;
import lorlarex.cz.model.UserModel;
import lorlarex.cz.singleton.SecuritySingleton;
import lorlarex.cz.utils.PermissionSettings;

/**
 * The detail of the report whose id comes in the extra "post_position": its comments, changes and
 * likes, and the actions on it. Answers RESULT_OK with "post_changed" (like, comment) or
 * "post_updated" (still there, gone, bad post, ban).
 */
public class PostDetailActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the one it had, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PostDetailFragment()).commit();
        }
    }

    public static class PostDetailFragment extends Fragment implements OnLoadFinishCallback, View.OnClickListener {

        /**
         * Request codes that tell onActivityResult which dialog answered.
         */
        private static final int COMMENT_DIALOG_RESULT = 0;
        private static final int BAN_DIALOG_RESULT = 1;
        /**
         * Each of these ids must exist in the layout, because onCreateView sets this fragment as
         * the click listener of each one without a null check.
         */
        private static final int[] ACTION_BUTTONS = {R.id.likeBtn, R.id.commentBtn, R.id.stillThereBtn,
                R.id.goneBtn, R.id.badPostBtn, R.id.banBtn};

        private PostController postController;
        private PostModel post;
        private View rootView;
        /**
         * One intent kept for the fragment's life, so flags from earlier actions stay when later
         * ones add theirs. For example, a like followed by a ban returns both post_changed and
         * post_updated.
         */
        private final Intent result = new Intent();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            postController = PostController.getInstance();
            // The id is 0 when the extra is missing. The controller must hold a report with this
            // id, since post is dereferenced throughout.
            post = postController.getPostById(getActivity().getIntent().getIntExtra("post_position", 0));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_post_detail, container, false);
            for (int id : ACTION_BUTTONS) {
                rootView.findViewById(id).setOnClickListener(this);
            }
            // The bad-post button appears only when the user's rank reaches
            // PermissionSettings.MARK_BAD_POST. The other buttons always show, and login is
            // checked on click.
            boolean canMarkBad = SecuritySingleton.getInstance(getActivity()).getUser().getRank() >= PermissionSettings.MARK_BAD_POST;
            rootView.findViewById(R.id.badPostBtn).setVisibility(canMarkBad ? View.VISIBLE : View.GONE);
            showPost();
            // Requests the full detail after the cached data is drawn. The answer comes to loaded
            // as POST_DETAIL_LOADED, which redraws.
            postController.loadPostDetail(post.getId(), getActivity(), this);
            return rootView;
        }

        /**
         * Rebuilds the whole detail from post and is run again after every reload, which is why
         * the header is emptied first. The header reuses the list adapter's row view over a
         * one-item list, so it looks like the report list.
         */
        private void showPost() {
            ViewGroup header = (ViewGroup) rootView.findViewById(R.id.postHeader);
            header.removeAllViews();
            ArrayList<PostModel> shown = new ArrayList<PostModel>();
            shown.add(post);
            header.addView(new PostListAdapter(shown, getActivity()).getView(0, null, header));

            StringBuilder likedBy = new StringBuilder();
            for (UserModel user : post.getLikesList()) {
                // A comma goes before every name but the first, giving for example "A, B, C".
                likedBy.append(likedBy.length() > 0 ? ", " : "").append(user.getUserName());
            }
            ((TextView) rootView.findViewById(R.id.likesTxt)).setText(getString(R.string.liked_by, post.getLikes(), likedBy));
            ((ListView) rootView.findViewById(R.id.commentsList)).setAdapter(new CommentListAdapter(getActivity(), post.getCommentsList()));
            ((ListView) rootView.findViewById(R.id.changesList)).setAdapter(new StatusListAdapter(getActivity(), post.getChangesList()));
        }

        @Override
        public void onClick(View view) {
            SecuritySingleton security = SecuritySingleton.getInstance(getActivity());
            // Every action needs a logged-in user; without one only a toast shows and nothing is
            // sent.
            if (!security.isLogedIn()) {
                Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
                return;
            }
            int userId = security.getUser().getId();
            switch (view.getId()) {
                case R.id.likeBtn:
                    postController.likePost(post.getId(), userId, getActivity(), this);
                    break;
                case R.id.commentBtn:
                    EditTextDialog commentDialog = EditTextDialog.getInstance(getString(R.string.comment),
                            getString(R.string.fill_comment), getString(R.string.ok));
                    // The typed comment comes back through this fragment's onActivityResult under
                    // COMMENT_DIALOG_RESULT.
                    commentDialog.setTargetFragment(this, COMMENT_DIALOG_RESULT);
                    commentDialog.show(getFragmentManager(), null);
                    break;
                case R.id.stillThereBtn:
                    postController.updatePost(post.getId(), userId, PostController.UpdatePostType.STILL_THERE, getActivity(), this);
                    break;
                case R.id.goneBtn:
                    postController.updatePost(post.getId(), userId, PostController.UpdatePostType.CLEAR, getActivity(), this);
                    break;
                case R.id.badPostBtn:
                    postController.bonzePost(post.getId(), userId, getActivity(), this);
                    break;
                case R.id.banBtn:
                    // A report without a user has no one to ban, so no dialog opens. That is why
                    // the ban branch of onActivityResult can call post.getUser().
                    if (post.getUser() == null) {
                        Toast.makeText(getActivity(), R.string.there_is_no_user_to_ban, Toast.LENGTH_SHORT).show();
                    } else {
                        QuestionDialog banDialog = QuestionDialog.getInstance(
                                getString(R.string.ban_him, post.getUser().getUserName()), getString(R.string.ok));
                        banDialog.setTargetFragment(this, BAN_DIALOG_RESULT);
                        banDialog.show(getFragmentManager(), null);
                    }
                    break;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only OK answers act. The user was logged in when the dialog opened, and getUser
            // below relies on that.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            int userId = SecuritySingleton.getInstance(getActivity()).getUser().getId();
            if (requestCode == COMMENT_DIALOG_RESULT) {
                postController.commentPost(post.getId(), userId, data.getStringExtra(EditTextDialog.COMMENT_ARG), getActivity(), this);
            } else if (requestCode == BAN_DIALOG_RESULT) {
                postController.banUser(post.getUser().getId(), userId, post.getId(), getActivity(), this);
            }
        }

        @Override
        public void loaded(String tag) {
            // The detail load only redraws. Each action success sets a flag on the shared result
            // and continues below.
            switch (tag) {
                case PostController.POST_DETAIL_LOADED:
                    showPost();
                    return;
                case PostController.POST_LIKED:
                case PostController.COMMENT_ADDED:
                    result.putExtra("post_changed", true);
                    break;
                case PostController.POST_UPDATED:
                case PostController.POST_BONZE:
                case PostController.BAN_USER:
                    result.putExtra("post_updated", true);
                    break;
                default:
                    // errors: the controller has shown its toast, or queued the action offline
                    return;
            }
            // Set again after each success, so the caller gets RESULT_OK with every flag gathered
            // so far.
            getActivity().setResult(Activity.RESULT_OK, result);
            if (PostController.POST_BONZE.equals(tag)) {
                // a bad post leaves the list, so its detail closes
                getActivity().finish();
            } else {
                // The detail is marked not loaded and requested again, and its answer redraws the
                // screen with the change.
                post.setLoaded(false);
                postController.loadPostDetail(post.getId(), getActivity(), this);
            }
        }
    }
}
