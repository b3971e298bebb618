/*
 * Builds and drives the app's navigation drawer: an account section, actions such as city
 * selection, feedback, sharing and info dialogs, and two in-app purchases. The host activity must
 * implement NavigationDrawerCallbacks, which onAttach enforces. It must also call setUp with its
 * DrawerLayout once both layouts exist; drawer navigation is reported to the activity through
 * selectItem. Dialogs started here name this fragment as their target and report back through
 * onActivityResult, which refreshes the login buttons after every result. Choosing a city runs as
 * a chain: loadCities if the list is empty, then loaded(CITIES_LOADED), SelectCityDialog,
 * onActivityResult, setSelectedCity, and finally loaded(STATIONS_LOADED) selects
 * POST_FRAGMENT_TAG.
 */
package lorlarex.cz.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorlarex.cz.R;
import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.controller.CityController;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.database.CommentContract;
import lorlarex.cz.database.LikeContract;
import lorlarex.cz.database.PostContract;
import lorlarex.cz.database.UpdatePostContract;
import lorlarex.cz.dialog.BrownProgressDialog;
import lorlarex.cz.dialog.DonateDialog;
import lorlarex.cz.dialog.LoginDialog;
import lorlarex.cz.dialog.RegisterDialog;
import lorlarex.cz.dialog.ResetPasswordDialog;
import lorlarex.cz.dialog.SelectCityDialog;
import lorlarex.cz.interfaces.OnLoadFinishCallback;
import lorlarex.cz.model.UserModel;
import lorlarex.cz.singleton.SecuritySingleton;
import lorlarex.cz.util.IabHelper;
import lorlarex.cz.util.IabResult;
import lorlarex.cz.util.Purchase;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements OnLoadFinishCallback {

    /**
     * Tag handed to the callbacks from onCreate; it is public so the activity can match on it.
     */
    public static final String FIRST_LOADED = "FirstLoaded";

    /**
     * Request codes passed to launchPurchaseFlow, one per item on sale; the two values must
     * differ.
     */
    private static final int ADS_REMOVAL_REQUEST_RESULT = 10600;
    private static final int GET_WIDGET_REQUEST_RESULT = 10601;

    /**
     * Request codes for dialogs that target this fragment; onActivityResult treats only
     * SELECTION_CITY_DIALOG_RESULT specially.
     */
    private static final int LOGIN_DIALOG_RESULT = 0;
    private static final int REGISTER_DIALOG_RESULT = 1;
    private static final int SELECTION_CITY_DIALOG_RESULT = 2;

    /**
     * getInstance stores the given code in the fragment arguments under OPEN_DIALOG_BY_CODE.
     */
    public static final int OPEN_DIALOG_BUY_WIDGET_CODE = 5;
    public static final String OPEN_DIALOG_BY_CODE = "open_dialog_by_code";

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Key in the default shared preferences: read in onCreate and set to true by the first setUp.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Tag sent to the callbacks once the stations of a newly chosen city have loaded.
     */
    public static final String POST_FRAGMENT_TAG = "PostFragment";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Both are assigned only in setUp and stay null before it, which isDrawerOpen, selectItem and
     * onCreateOptionsMenu check for.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * Obtained in onCreate; the click handlers, loaded and the drawer-closed title logic use it.
     */
    private CityController cityController;

    /**
     * View references bound in onCreateView; setLoginButtons, updatePaidUI and showQue dereference
     * them, so those calls must come after onCreateView.
     */
    private TextView userNameTxt;
    private LinearLayout rankWrap;
    private LinearLayout loginBtn;
    private LinearLayout logoutBtn;
    private LinearLayout registerBtn;
    private LinearLayout selectCityBtn;
    private LinearLayout supportBtn;
    private LinearLayout writeBtn;
    private LinearLayout inviteBtn;
    private LinearLayout recoverPwBtn;
    private LinearLayout privacyPolicyBtn;

    private LinearLayout getWidgetBtn;
    private LinearLayout removeAdsBtn;
    /**
     * Hidden only when both paid items have been bought; see updatePaidUI.
     */
    private View removeAdsSeparator;

    /**
     * Shows how many locally queued posts, post updates, comments and likes exist; refreshed by
     * showQue.
     */
    private TextView waitingRequests;

    private LinearLayout aboutBtn;
    private View userNameSeparator;
    private View loginSeparator;
    private View logoutSeparator;

    /**
     * The loading dialog currently on screen, or null; showLoadingDialog replaces it so at most
     * one is tracked.
     */
    private BrownProgressDialog loadingDialog;

    /**
     * Receives the result of either purchase flow. A failure is logged and ends there, without
     * touching purchase. An SKU other than the two known ones is ignored. In each success branch
     * the flag is committed before updatePaidUI runs, because updatePaidUI reads the flags back
     * from preferences rather than from memory.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.e("Ads", "Error purchasing: " + result);
                return;
            } else if (purchase.getSku().equals("ads_removal")) {
                // This branch needs the host to be a MainActivity; it removes the bottom banner at
                // once instead of waiting for a restart.
                MainActivity activity = (MainActivity) getActivity();
                activity.bottomBanner.destroyAd();
                saveAdsRemovalToSharedPrefs();
                updatePaidUI();
            } else if (purchase.getSku().equals("widget")) {
                saveHasWidgetToSharedPrefs();
                updatePaidUI();
                // Runs after the flag is stored, so widgets that are refreshed now can read the
                // new purchase state.
                PostController.getInstance().notifyWidgetsDataSetChanged(getActivity());
            }
        }
    };

    /**
     * Sets the widget flag in the private preferences file named by SecuritySingleton.PREF_NAME;
     * commit writes synchronously; nothing in this class clears the flag again.
     */
    public void saveHasWidgetToSharedPrefs() {
        SharedPreferences prefs = getActivity().getSharedPreferences(SecuritySingleton.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SecuritySingleton.HAS_WIDGET_SHARED_PREFS, true);
        editor.commit();
    }

    /**
     * Same pattern for the ads-removal flag, using the same preferences file.
     */
    public void saveAdsRemovalToSharedPrefs() {
        SharedPreferences prefs = getActivity().getSharedPreferences(SecuritySingleton.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SecuritySingleton.ADS_REMOVED_SHARED_PREFS, true);
        editor.commit();
    }

    /**
     * Only ever hides views and never makes them visible again. For example, ads removed but no
     * widget: the remove-ads button is hidden while the widget button and separator stay. With
     * both flags set, all three are hidden.
     */
    public void updatePaidUI() {
        SharedPreferences prefs = getActivity().getSharedPreferences(SecuritySingleton.PREF_NAME, Context.MODE_PRIVATE);
        boolean didRemoveAds = prefs.getBoolean(SecuritySingleton.ADS_REMOVED_SHARED_PREFS, false);
        boolean didGetWidget = prefs.getBoolean(SecuritySingleton.HAS_WIDGET_SHARED_PREFS, false);
        if (didRemoveAds) {
            removeAdsBtn.setVisibility(View.GONE);
        }
        if (didGetWidget) {
            getWidgetBtn.setVisibility(View.GONE);
        }
        if (didRemoveAds && didGetWidget) {
            removeAdsSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Factory that attaches the given code to the arguments Bundle; the public constructor below
     * remains available for the framework to re-create the fragment.
     */
    public static NavigationDrawerFragment getInstance(int code) {
        NavigationDrawerFragment fragment = new NavigationDrawerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(OPEN_DIALOG_BY_CODE, code);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Show the drawer on launch until the user has seen it. This shared preference tracks this.
     */
    private boolean mUserLearnedDrawer;
    /**
     * Whether the fragment was restored from a saved instance state.
     */
    private boolean mFromSavedInstanceState;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so on a fresh install setUp opens the drawer once.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // Passes the application context rather than the activity to the controller.
        cityController = CityController.getInstance(getActivity().getApplicationContext());

        // onAttach has already run, so the callback fires with FIRST_LOADED. If setUp has not run
        // yet, mDrawerLayout is null and no drawer is closed.
        selectItem(FIRST_LOADED);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    /**
     * Builds a WebView dialog whose FAQ URL is formatted with the user's id and rank. With
     * showOnClick true it always shows. Otherwise it shows only when the stored SHOW_ABOUT_VERSION
     * is below the singleton's showAboutVersion and the rank is at least showAboutRank. Example:
     * stored 2, current 3, rank 4, threshold 3 shows it and stores 3; the next call finds 3 < 3
     * false and stays silent.
     */
    public void showAboutDialog(boolean showOnClick) {
        // getUser() must return a user here, since its rank and id are read without a null check.
        int rank = SecuritySingleton.getInstance(getActivity()).getUser().getRank();
        int userId = SecuritySingleton.getInstance(getActivity()).getUser().getId();
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        WebView wv = new WebView(getActivity());
        wv.getSettings().setDefaultTextEncodingName("utf-8");
        String url = getString(R.string.faq_url, userId, rank);
        wv.loadUrl(url);

        // Returning true after loading the link in the same WebView keeps navigation inside the
        // dialog rather than handing the URL to another app.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);
                return true;
            }
        });

        alert.setView(wv);
        alert.setTitle(getString(R.string.about_dialog_header));
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        if (showOnClick) {
            alert.show();
        } else {
            SharedPreferences prefs = getActivity().getSharedPreferences(SecuritySingleton.PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;

            // Defaults to 0, meaning no version has been shown yet.
            int lastShowAboutVersion = prefs.getInt("SHOW_ABOUT_VERSION", 0);
            int showAboutVersion = SecuritySingleton.getInstance(getActivity()).showAboutVersion;
            int showAboutRank = SecuritySingleton.getInstance(getActivity()).showAboutRank;

            if (lastShowAboutVersion < showAboutVersion && rank >= showAboutRank) {
                // The version is stored before showing, so the dialog appears at most once per
                // version even if the user dismisses it at once.
                editor = prefs.edit();
                editor.putInt("SHOW_ABOUT_VERSION", showAboutVersion);
                editor.commit();

                alert.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        userNameTxt = (TextView) rootView.findViewById(R.id.userNameTxt);
        rankWrap = (LinearLayout) rootView.findViewById(R.id.rankWrap);

        selectCityBtn = (LinearLayout) rootView.findViewById(R.id.selectCity_layout);
        selectCityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list means the cities have not been fetched yet; loading is
                // asynchronous and continues in loaded() with CITIES_LOADED.
                if (cityController.getCities().size() == 0) {
                    showLoadingDialog();
                    cityController.loadCities(getActivity(), NavigationDrawerFragment.this);
                } else {
                    showSelectionCityDialog();
                }
            }
        });

        loginBtn = (LinearLayout) rootView.findViewById(R.id.login_layout);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialog dialog = new LoginDialog();
                // The target fragment and request code route the dialog's result into
                // onActivityResult; the dialog cannot be cancelled by tapping outside or pressing
                // back.
                dialog.setTargetFragment(NavigationDrawerFragment.this, LOGIN_DIALOG_RESULT);
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), null);
            }
        });

        logoutBtn = (LinearLayout) rootView.findViewById(R.id.logout_layout);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FareBanditApplication) getActivity().getApplication()).getSecuritySingleton().logout();
                setLoginButtons();
            }
        });

        registerBtn = (LinearLayout) rootView.findViewById(R.id.register_layout);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterDialog dialog = new RegisterDialog();
                dialog.setTargetFragment(NavigationDrawerFragment.this, REGISTER_DIALOG_RESULT);
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), null);
            }
        });

        supportBtn = (LinearLayout) rootView.findViewById(R.id.donate_layout);
        supportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonateDialog dialog = DonateDialog.newInstance(getString(R.string.why_donate_txt), getString(R.string.donate_why_lbl));
                dialog.show(getFragmentManager(), null);
            }
        });

        writeBtn = (LinearLayout) rootView.findViewById(R.id.feedback_layout);
        writeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a send intent with the feedback subject and recipient from string
                // resources, and lets the user choose the mail app.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email_email)});
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
        });

        inviteBtn = (LinearLayout) rootView.findViewById(R.id.share_layout);
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain-text share of the subject and text resources through a chooser titled by
                // share_title.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
            }
        });

        removeAdsBtn = (LinearLayout) rootView.findViewById(R.id.remove_ads_layout);
        removeAdsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                // Starts the purchase on the activity's mHelper; its outcome arrives in
                // mPurchaseFinishedListener, not in onActivityResult.
                activity.mHelper.launchPurchaseFlow(activity, "ads_removal", ADS_REMOVAL_REQUEST_RESULT, mPurchaseFinishedListener, "");
            }
        });

        getWidgetBtn = (LinearLayout) rootView.findViewById(R.id.get_widget_layout);
        getWidgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the public method so the same flow can be started from outside the
                // drawer.
                showBuyWidgetDialog();
            }
        });

        aboutBtn = (LinearLayout) rootView.findViewById(R.id.about_layout);
        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True forces the dialog regardless of the stored version and rank checks.
                showAboutDialog(true);
            }
        });

        userNameSeparator = rootView.findViewById(R.id.username_separator);
        loginSeparator = rootView.findViewById(R.id.login_separator);
        logoutSeparator = rootView.findViewById(R.id.logout_separator);
        removeAdsSeparator = rootView.findViewById(R.id.remove_ads_separator);

        waitingRequests = (TextView) rootView.findViewById(R.id.waiting_requests_txt);

        recoverPwBtn = (LinearLayout) rootView.findViewById(R.id.recover_pw_layout);
        recoverPwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetPasswordDialog dialog = new ResetPasswordDialog();
                // This dialog's result reaches onActivityResult's default branch, which only
                // refreshes the login buttons.
                dialog.setTargetFragment(NavigationDrawerFragment.this, REGISTER_DIALOG_RESULT);
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), null);
            }
        });

        privacyPolicyBtn = (LinearLayout) rootView.findViewById(R.id.privacy_policy_layout);
        privacyPolicyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same WebView dialog pattern as showAboutDialog, but always shown and with a
                // fixed URL.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                WebView wv = new WebView(getActivity());
                wv.getSettings().setDefaultTextEncodingName("utf-8");
                String url = getString(R.string.privacy_policy_url);
                wv.loadUrl(url);

                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        view.loadUrl(url);
                        return true;
                    }
                });

                alert.setView(wv);
                alert.setTitle(getString(R.string.privacy_policy));
                alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                alert.show();
            }
        });

        // Both run only after every view above is bound, since they use userNameTxt, rankWrap, the
        // buttons and waitingRequests.
        showQue();

        setLoginButtons();

        return rootView;
    }

    /**
     * Hides the label when nothing is queued; otherwise it fills the waiting_requests format with
     * the count.
     */
    private void showQue() {
        int waitingRequestsCount = numberOfWaitingRequests();
        if (waitingRequestsCount == 0) {
            waitingRequests.setVisibility(View.GONE);
        } else {
            waitingRequests.setVisibility(View.VISIBLE);
            waitingRequests.setText(getActivity().getResources().getString(R.string.waiting_requests, waitingRequestsCount));
        }
    }

    /**
     * Opens the four local contracts and adds up the sizes of their lists; every call rereads
     * them. Example: 2 posts, 0 updates, 1 comment and 3 likes gives 6.
     */
    private int numberOfWaitingRequests() {
        int waitingRequestsCount = 0;

        PostContract postContractDb = new PostContract(getActivity());
        waitingRequestsCount += postContractDb.getPosts().size();

        UpdatePostContract updatePostContractDb = new UpdatePostContract(getActivity());
        waitingRequestsCount += updatePostContractDb.getUpdatePosts().size();

        CommentContract commentContractDb = new CommentContract(getActivity());
        waitingRequestsCount += commentContractDb.getComments().size();

        LikeContract likeContractDb = new LikeContract(getActivity());
        waitingRequestsCount += likeContractDb.getLikes().size();

        return waitingRequestsCount;
    }

    /**
     * Returns false before setUp has assigned the drawer layout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looks up this fragment's container in the activity's view hierarchy, so the activity's
        // layout must already be set.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // getActionBar casts the host to ActionBarActivity; any other host fails here.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // isAdded guards the drawer callbacks, which can arrive after the fragment has
                // left its activity, when getActivity() would be null.
                if (isAdded()) {
                    // An empty selected city nick means no city is chosen yet, so the current
                    // title is kept.
                    if (cityController.getSelectedCityNick().length() != 0) {
                        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(cityController.getSelectedCityName());
                    }
                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (isAdded()) {
                    // The count is refreshed on every opening because requests may have been
                    // queued or sent while the drawer was closed.
                    showQue();
                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Opens the drawer to introduce it when the learned flag is still false and the state
            // was not restored.
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // The toggle doubles as the drawer listener, so the onDrawerOpened and onDrawerClosed
        // overrides above take effect.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The flag is saved on the first setUp itself, so the automatic opening happens only once
        // per install, not until the user touches the drawer.
        if (!mUserLearnedDrawer) {
            mUserLearnedDrawer = true;

            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(PREF_USER_LEARNED_DRAWER, true);
            editor.commit();
        }
    }

    /**
     * Closes the drawer if setUp has run, then reports the tag only while an activity is attached;
     * either step is skipped when its field is null.
     */
    private void selectItem(String tag) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }

        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(tag);
        }
    }

    /**
     * Swaps the logged-in group (name, rank icons, logout) with the logged-out group (login,
     * register) and their separators; exactly one group ends up visible.
     */
    private void setLoginButtons() {
        if (((FareBanditApplication) getActivity().getApplication()).getSecuritySingleton().isLogedIn()) {
            UserModel userModel = ((FareBanditApplication) getActivity().getApplication()).getSecuritySingleton().getUser();
            userNameTxt.setVisibility(View.VISIBLE);
            userNameTxt.setText(userModel.getUserName());
            rankWrap.setVisibility(View.VISIBLE);
            createRanks(userModel);
            loginBtn.setVisibility(View.GONE);
            registerBtn.setVisibility(View.GONE);
            logoutBtn.setVisibility(View.VISIBLE);

            userNameSeparator.setVisibility(View.VISIBLE);
            loginSeparator.setVisibility(View.GONE);
            logoutSeparator.setVisibility(View.VISIBLE);
        } else {
            userNameTxt.setVisibility(View.GONE);
            rankWrap.setVisibility(View.GONE);
            loginBtn.setVisibility(View.VISIBLE);
            registerBtn.setVisibility(View.VISIBLE);
            logoutBtn.setVisibility(View.GONE);

            userNameSeparator.setVisibility(View.GONE);
            loginSeparator.setVisibility(View.VISIBLE);
            logoutSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Public entry to the widget purchase; like the ads removal, it needs the host to be a
     * MainActivity with mHelper set, and it reports to mPurchaseFinishedListener.
     */
    public void showBuyWidgetDialog() {
        MainActivity activity = (MainActivity) getActivity();
        activity.mHelper.launchPurchaseFlow(activity, "widget", GET_WIDGET_REQUEST_RESULT, mPurchaseFinishedListener, "");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here at attach time with a clear message, rather
            // than later in selectItem.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem does not call into an activity that is no longer attached.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relies on setUp having created mDrawerToggle before any configuration change reaches the
        // fragment.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            // The global menu is added only while the drawer is open; the drawer callbacks call
            // supportInvalidateOptionsMenu so this is re-evaluated on every open and close.
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the drawer toggle handle the item first.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loaded(String tag) {
        // CITIES_LOADED continues the city picker, STATIONS_LOADED ends the selection chain by
        // showing posts, and ERROR only removes the spinner; any other tag changes nothing.
        if (tag == CityController.CITIES_LOADED) {
            dismissLoadingDialog();
            showSelectionCityDialog();
        } else if (tag == CityController.STATIONS_LOADED) {
            dismissLoadingDialog();
            selectItem(POST_FRAGMENT_TAG);
        } else if (tag == CityController.ERROR) {
            dismissLoadingDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SELECTION_CITY_DIALOG_RESULT:
                // Shows the spinner and marks posts as not loaded, then applies the chosen index
                // from the selection_callback extra (default 0). data must not be null here;
                // completion comes back through loaded with STATIONS_LOADED.
                showLoadingDialog();
                PostController.getInstance().setSafePostsLoaded(false);
                cityController.setSelectedCity(data.getIntExtra("selection_callback", 0), this);
                break;

            default:
        }

        // Runs for every request code, which is how the login and register dialogs refresh the
        // account section without a case of their own.
        setLoginButtons();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(String tag);
    }

    /**
     * Passes the cached city list to the dialog and sets this fragment as target so the choice
     * returns with SELECTION_CITY_DIALOG_RESULT.
     */
    private void showSelectionCityDialog() {
        SelectCityDialog dialog = SelectCityDialog.getInstance(cityController.getCities());
        dialog.setTargetFragment(this, SELECTION_CITY_DIALOG_RESULT);
        dialog.show(getFragmentManager(), null);
    }

    private void showLoadingDialog() {
        // Dismissing first prevents a second spinner from stacking on top of one that was never
        // closed.
        dismissLoadingDialog();

        loadingDialog = new BrownProgressDialog();
        loadingDialog.show(getFragmentManager(), null);
    }

    /**
     * Exceptions from dismiss are swallowed; in that case loadingDialog keeps its old reference
     * until the next successful call.
     */
    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null)
                loadingDialog.dismiss();

            loadingDialog = null;
        } catch (Exception e) {
        }
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        // Shows the app name as the title while the drawer is open; onDrawerClosed puts the city
        // name back.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Builds five fresh ImageViews per state, since a view can belong to only one parent. Ranks 1
     * to 6 show rank − 1 gold icons followed by grey ones. Example: rank 4 gives three gold and
     * two grey. All icons share one 20×20 pixel params object with 2 pixel left and top margins.
     */
    private void createRanks(UserModel user) {
        int rankSize = 20;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rankSize, rankSize);
        params.leftMargin = 2;
        params.topMargin = 2;
        ImageView rankIconGold = new ImageView(getActivity());
        rankIconGold.setImageResource(R.drawable.rank_on);
        rankIconGold.setLayoutParams(params);
        ImageView rankIcon1Gold = new ImageView(getActivity());
        rankIcon1Gold.setImageResource(R.drawable.rank_on);
        rankIcon1Gold.setLayoutParams(params);
        ImageView rankIcon2Gold = new ImageView(getActivity());
        rankIcon2Gold.setImageResource(R.drawable.rank_on);
        rankIcon2Gold.setLayoutParams(params);
        ImageView rankIcon3Gold = new ImageView(getActivity());
        rankIcon3Gold.setImageResource(R.drawable.rank_on);
        rankIcon3Gold.setLayoutParams(params);
        ImageView rankIcon4Gold = new ImageView(getActivity());
        rankIcon4Gold.setImageResource(R.drawable.rank_on);
        rankIcon4Gold.setLayoutParams(params);

        ImageView rankIconGrey = new ImageView(getActivity());
        rankIconGrey.setImageResource(R.drawable.rank_off);
        rankIconGrey.setLayoutParams(params);
        ImageView rankIcon1Grey = new ImageView(getActivity());
        rankIcon1Grey.setImageResource(R.drawable.rank_off);
        rankIcon1Grey.setLayoutParams(params);
        ImageView rankIcon2Grey = new ImageView(getActivity());
        rankIcon2Grey.setImageResource(R.drawable.rank_off);
        rankIcon2Grey.setLayoutParams(params);
        ImageView rankIcon3Grey = new ImageView(getActivity());
        rankIcon3Grey.setImageResource(R.drawable.rank_off);
        rankIcon3Grey.setLayoutParams(params);
        ImageView rankIcon4Grey = new ImageView(getActivity());
        rankIcon4Grey.setImageResource(R.drawable.rank_off);
        rankIcon4Grey.setLayoutParams(params);

        // Clears old icons first, because setLoginButtons calls this on every refresh and would
        // otherwise append more.
        rankWrap.removeAllViews();

        switch (user.getRank()) {
            case 1:
                rankWrap.addView(rankIconGrey);
                rankWrap.addView(rankIcon1Grey);
                rankWrap.addView(rankIcon2Grey);
                rankWrap.addView(rankIcon3Grey);
                rankWrap.addView(rankIcon4Grey);
                break;
            case 2:
                rankWrap.addView(rankIconGold);
                rankWrap.addView(rankIcon1Grey);
                rankWrap.addView(rankIcon2Grey);
                rankWrap.addView(rankIcon3Grey);
                rankWrap.addView(rankIcon4Grey);
                break;
            case 3:
                rankWrap.addView(rankIconGold);
                rankWrap.addView(rankIcon1Gold);
                rankWrap.addView(rankIcon2Grey);
                rankWrap.addView(rankIcon3Grey);
                rankWrap.addView(rankIcon4Grey);
                break;
            case 4:
                rankWrap.addView(rankIconGold);
                rankWrap.addView(rankIcon1Gold);
                rankWrap.addView(rankIcon2Gold);
                rankWrap.addView(rankIcon3Grey);
                rankWrap.addView(rankIcon4Grey);
                break;
            case 5:
                rankWrap.addView(rankIconGold);
                rankWrap.addView(rankIcon1Gold);
                rankWrap.addView(rankIcon2Gold);
                rankWrap.addView(rankIcon3Gold);
                rankWrap.addView(rankIcon4Grey);
                break;
            case 6:
                rankWrap.addView(rankIconGold);
                rankWrap.addView(rankIcon1Gold);
                rankWrap.addView(rankIcon2Gold);
                rankWrap.addView(rankIcon3Gold);
                rankWrap.addView(rankIcon4Gold);
                break;
            // Any rank outside 1 to 6, including 0 or negative values, shows one gold icon.
            default:
                rankWrap.addView(rankIconGold);
        }
    }
}
