/*
 * Shows the posts of the selected city in a sticky-header list, with paging on scroll, swipe and
 * menu refresh, a detail screen, and banning a post's user. The posts live in PostController's
 * list; the fragment wraps that list in a PostListAdapter, requests pages through loadPosts, and
 * learns of results through loaded, which branches on the tag. On the first view it either loads
 * cities, which leads to a city picker, then setSelectedCity, then STATIONS_LOADED and a reload,
 * or loads the first page directly. Dialogs and the detail activity report back through
 * onActivityResult by request code. offset, isLoading and postBeforeLastLoading are shared between
 * scroll paging, reloadPosts and loaded.
 */
package lorlarex.cz.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.StickyListHeadersAdapterDecorator;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;

import lorlarex.cz.R;
import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.activity.PostDetailActivity;
import lorlarex.cz.adapter.PostListAdapter;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.controller.CityController;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.dialog.AddInspectorDialog;
import lorlarex.cz.dialog.BrownProgressDialog;
import lorlarex.cz.dialog.QuestionDialog;
import lorlarex.cz.dialog.SelectCityDialog;
import lorlarex.cz.interfaces.OnCitySelectedCallback;
import lorlarex.cz.interfaces.OnLoadFinishCallback;
import lorlarex.cz.model.PostModel;
import lorlarex.cz.singleton.SecuritySingleton;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MainListFragment extends Fragment implements OnLoadFinishCallback, OnCitySelectedCallback,SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument key written by newInstance; onCreate opens the add-inspector dialog when the stored
     * value equals OPEN_ADD_INSPECTOR_DIALOG_CODE.
     */
    public static final String OPEN_DIALOG = "open_dialog";
    public static final int OPEN_ADD_INSPECTOR_DIALOG_CODE = 3;
    /**
     * Request codes routed in onActivityResult; each dialog or activity is given one through
     * setTargetFragment or startActivityForResult.
     */
    private static final int DETAIL_ACTIVITY_RESULT = 0;
    private static final int SELECTION_CITY_DIALOG_RESULT = 1;
    private static final int ADD_INSPECTOR_DIALOG_RESULT = 2;
    private static final int BAN_DIALOG_RESULT = 4;
    /**
     * Caps the page number. offset starts at 1 and a scroll load runs only while offset <= 10,
     * incrementing first, so offset 10 passes and requests page 11, and the next attempt at 11
     * stops. It is also compared with totalItemCount in onScroll.
     */
    private static final int MAX_OFFSET = 10;
    private BrownProgressDialog loadingDialog;
    private CityController cityController;
    private PostController postController;
    /**
     * List length when the last page was requested. A new page is requested only after
     * totalItemCount grows past it, so reaching the end again with no new rows sends no repeat
     * request. reloadPosts resets it to 0.
     */
    private int postBeforeLastLoading;
    private StickyListHeadersListView listView;
    private int offset;
    /**
     * True while a load started by scrolling or by the first view is pending. loaded reads it to
     * decide whether to keep the current adapter.
     */
    private boolean isLoading;
    private View loadingFooter;
    private PostListAdapter adapter;
    /**
     * Points at this fragment, so the anonymous listeners can pass it as the callback.
     */
    private OnLoadFinishCallback listener;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stored at long click and read back when the confirm dialog returns BAN_DIALOG_RESULT,
     * because that result carries no post data.
     */
    private int banUserId;
    private int postId;

    public static MainListFragment newInstance(int code) {
        MainListFragment fragment = new MainListFragment();
        Bundle args = new Bundle();
        args.putInt(OPEN_DIALOG, code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps offset, adapter and the stored ids across configuration
        // changes; onCreate runs once, while onCreateView runs again for each new view.
        setRetainInstance(true);

        postController = PostController.getInstance();
        cityController = CityController.getInstance(getActivity().getApplicationContext());
        adapter = new PostListAdapter(postController.getPosts(), getActivity());
        listener = this;
        offset = 1;

        // getInt returns 0 when the key is absent, so a fragment created without newInstance opens
        // no dialog.
        if(getArguments() != null && getArguments().getInt(OPEN_DIALOG) == OPEN_ADD_INSPECTOR_DIALOG_CODE){
            showAddInspectorDialog();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_post_list, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorScheme(R.color.accent_color,
                R.color.color_primary,
                R.color.accent_color,
                R.color.color_primary);

        listView = (StickyListHeadersListView) rootView.findViewById(R.id.stickyListHeadersListView);
        // The footer is added before setAdapter and removed once the listeners are set, so the
        // list starts without the loading row; onScroll adds it back when it requests a page.
        loadingFooter = inflater.inflate(
                R.layout.row_post_footer_loading, null);
        listView.addFooterView(loadingFooter);

        listView.setAdapter(getNewAnimationAdapter());
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                // The root view is enabled only while the first row is visible.
                rootView.setEnabled(firstVisibleItem == 0);

                // load the next page once the end of the list is reached
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != MAX_OFFSET) {
                    if(!isLoading && postBeforeLastLoading < totalItemCount) {
                        // Removed before any re-add so the footer is never attached twice; once
                        // offset passes MAX_OFFSET it stays removed.
                        listView.removeFooterView(loadingFooter);

                        if(offset <= MAX_OFFSET){
                            postBeforeLastLoading = totalItemCount;
                            listView.addFooterView(loadingFooter);
                            isLoading = true;
                            offset++;
                            // Passes false here, while the first load and reloadPosts pass true.
                            postController.loadPosts(cityController.getSelectedCityId(), offset, false, getActivity(), listener);
                        }
                    }
                }
            }
        });
        listView.removeFooterView(loadingFooter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent openDetail = new Intent(getActivity(), PostDetailActivity.class);
                // The extra carries the id of the post at the clicked position in the controller's
                // list, despite its key name.
                openDetail.putExtra("post_position", postController.getPost(position).getId());
                startActivityForResult(openDetail, DETAIL_ACTIVITY_RESULT);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only logged-in users may ban. The long click is always consumed by returning
                // true, so no normal click follows.
                if(SecuritySingleton.getInstance(getActivity()).isLogedIn()){
                    PostModel post = (PostModel) adapter.getItem(position);
                    // Posts with no user attached cannot be banned, so a toast is shown instead.
                    if(post.getUser() == null){
                        Toast.makeText(getActivity(), R.string.there_is_no_user_to_ban, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        banUserId = post.getUser().getId();
                        postId = post.getId();
                        QuestionDialog dialog = QuestionDialog.getInstance(getActivity().getResources().getString(R.string.ban_him, post.getUser().getUserName()),
                                                                        getActivity().getResources().getString(R.string.ok));
                        dialog.setTargetFragment(MainListFragment.this,BAN_DIALOG_RESULT);
                        dialog.show(getFragmentManager(), null);
                    }
                }
                else {
                    Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        // An empty selected city id means no city is chosen yet: cities are loaded, and
        // loaded(CITIES_LOADED) shows the picker. Otherwise the page in offset is loaded with
        // isLoading set, so loaded keeps the existing adapter.
        if(cityController.getSelectedCityId().length() == 0){
            showLoadingDialog();
            cityController.loadCities(getActivity(), this);
        }else{
            showLoadingDialog();
            isLoading = true;
            postController.loadPosts(cityController.getSelectedCityId(), offset, true, getActivity().getApplicationContext(), this);
            ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(cityController.getSelectedCityName());
        }
        // Registered for each created view and removed again in onDestroyView.
        cityController.addChangedCityListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cityController.removeChangedCityListener(this);
    }

    @Override
    public void loaded(String tag) {
        // reloadPosts does not set isLoading, so a reload rebuilds the adapter and replays the
        // scale-in animation, while a paging load only notifies. The about dialog is then hidden
        // through the activity's drawer fragment.
        if(tag == PostController.POST_LOADED){
            adapter.notifyDataSetChanged();
            if(!isLoading)
                listView.setAdapter(getNewAnimationAdapter());
            dismissLoadingDialog();
            isLoading = false;
            swipeRefreshLayout.setRefreshing(false);
            ((MainActivity)getActivity()).mNavigationDrawerFragment.showAboutDialog(false);
        }else if(tag == CityController.CITIES_LOADED){
            dismissLoadingDialog();
            isLoading = false;
            swipeRefreshLayout.setRefreshing(false);
            // The picker is not cancelable, so a city must be chosen; its choice returns as
            // SELECTION_CITY_DIALOG_RESULT.
            SelectCityDialog selectCityDialog = SelectCityDialog.getInstance(cityController.getCities());
            selectCityDialog.setCancelable(false);
            selectCityDialog.setTargetFragment(MainListFragment.this, SELECTION_CITY_DIALOG_RESULT);
            selectCityDialog.show(getFragmentManager(), null);
        }else if(tag == CityController.STATIONS_LOADED){
            ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(cityController.getSelectedCityNick());
            reloadPosts(false);
            dismissLoadingDialog();
        }
        else if(tag == CityController.ERROR || tag == PostController.ERROR){
            dismissLoadingDialog();
            isLoading = false;
            swipeRefreshLayout.setRefreshing(false);
        }else if(tag == PostController.BAN_USER){
            dismissLoadingDialog();
            reloadPosts(false);
        }
    }

    @Override
    public void citySelected() {
        reloadPosts(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; cancelled dialogs and activities are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case DETAIL_ACTIVITY_RESULT:{
                    // post_updated wins over post_changed. An updated post reloads from page 1,
                    // while a changed one only redraws the current rows.
                    boolean changed = data.getBooleanExtra("post_changed", false);
                    boolean refresh = data.getBooleanExtra("post_updated", false);
                    if(refresh)
                        reloadPosts(false);
                    else if(changed)
                        adapter.notifyDataSetChanged();
                    break;
                }

                case SELECTION_CITY_DIALOG_RESULT: {
                    showLoadingDialog();
                    // The picked index defaults to 0 when absent. setSelectedCity calls back with
                    // STATIONS_LOADED, which triggers the reload.
                    cityController.setSelectedCity(data.getIntExtra("selection_callback", 0), this);
                    break;
                }
                case ADD_INSPECTOR_DIALOG_RESULT: {
                    reloadPosts(false);
                    break;
                }
                case BAN_DIALOG_RESULT:{
                    showLoadingDialog();
                    // Passes the banned user's id, the current user's id and the post id; the
                    // result comes back as BAN_USER.
                    postController.banUser(banUserId, SecuritySingleton.getInstance(getActivity()).getUser().getId(), postId, getActivity(), listener);
                    break;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRefresh() {
        // Passes true so reloadPosts skips the progress dialog, since the swipe spinner already
        // shows the load.
        swipeRefreshLayout.setRefreshing(true);
        reloadPosts(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true; any other item falls through to super.
        boolean result = true;
        switch (item.getItemId()) {

            case R.id.addInspector:
                showAddInspectorDialog();
                break;
            case R.id.refresh:
                reloadPosts(false);
                break;
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    private void showAddInspectorDialog() {
        // Only logged-in users get the dialog. It is non-cancelable, and its OK result reloads the
        // posts.
        if(((FareBanditApplication)getActivity().getApplication()).getSecuritySingleton().isLogedIn()){
            AddInspectorDialog dialog = new AddInspectorDialog();
            dialog.setTargetFragment(this, ADD_INSPECTOR_DIALOG_RESULT);
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), null);
        }
        else {
            Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new PostListAdapter each time, so the adapter field always refers to the one inside
     * the current decorator chain, which notifyDataSetChanged and the long click use. The chain is
     * PostListAdapter, then scale-in animation, then sticky-header decorator, and the last one
     * needs the list view reference.
     */
    private StickyListHeadersAdapterDecorator getNewAnimationAdapter() {
        adapter = new PostListAdapter(postController.getPosts(), getActivity());
        AnimationAdapter animationAdapter = new ScaleInAnimationAdapter(adapter);
        StickyListHeadersAdapterDecorator stickyListHeadersAdapterDecorator = new StickyListHeadersAdapterDecorator(animationAdapter);
        stickyListHeadersAdapterDecorator.setStickyListHeadersListView(listView);
        return stickyListHeadersAdapterDecorator;
    }

    private void reloadPosts(boolean fromSwipeToRefresh) {
        // Restarts paging from page 1 and clears postBeforeLastLoading, so scroll paging can begin
        // again.
        offset = 1;
        postBeforeLastLoading = 0;
        if(!fromSwipeToRefresh)
            showLoadingDialog();
        postController.loadPosts(cityController.getSelectedCityId(), offset, true, getActivity(), MainListFragment.this);
    }

    private void showLoadingDialog() {
        // Any previous dialog is closed first, so at most one progress dialog is tracked.
        dismissLoadingDialog();
        loadingDialog = new BrownProgressDialog();
        loadingDialog.show(getFragmentManager(), null);
    }

    private void dismissLoadingDialog() {
        // Exceptions from dismiss are swallowed. If dismiss throws, the field keeps the old dialog
        // and the next call tries again.
        try {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            loadingDialog = null;
        }catch (Exception ex){
            // the dialog may already be detached
        }
    }
}
