/*
 * Builds the main screen from a drawer fragment and three content fragments (the list, the map and
 * the wallet), which share one container and are switched by action-bar tabs. onCreate adds all
 * three in one transaction with only the list visible, then adds the tabs. Selecting a tab runs
 * showContent, which shows one fragment and hides the rest. Intent extras carry dialog codes to
 * the list and the drawer, and onPostCreate opens the drawer's buy-widget dialog when asked. The
 * billing helper sees activity results first and is released in onDestroy.
 */
package lorlarex.cz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.bellezo.AdController;

import lorlarex.cz.R;
import lorlarex.cz.fragment.MainListFragment;
import lorlarex.cz.fragment.MapFragment;
import lorlarex.cz.fragment.NavigationDrawerFragment;
import lorlarex.cz.fragment.WalletFragment;
import lorlarex.cz.singleton.SecuritySingleton;
import lorlarex.cz.util.IabHelper;
import lorlarex.cz.util.IabResult;

/**
 * The start: the navigation drawer beside the report list, the map and the wallet, which are
 * reached as action-bar tabs.
 */
public class MainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    public IabHelper mHelper;
    public AdController bottomBanner;
    public NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * The three tab contents, indexed by tab position: 0 list, 1 map, 2 wallet. showContent,
     * onBackPressed and TAB_TITLES all depend on this order.
     */
    private final Fragment[] content = new Fragment[3];
    private static final int[] TAB_TITLES = {R.string.tab_posts, R.string.tab_map, R.string.tab_wallet};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent = getIntent();

        // the store's public key is not part of this source; the billing stand-in needs none
        mHelper = new IabHelper(this, "");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
            }
        });

        bottomBanner = new AdController(this, "");
        // The ad is requested only while the private preference flag for removed ads is false or
        // absent; the banner object is created either way.
        if (!getSharedPreferences(SecuritySingleton.PREF_NAME, MODE_PRIVATE)
                .getBoolean(SecuritySingleton.ADS_REMOVED_SHARED_PREFS, false)) {
            bottomBanner.loadAd();
        }

        // The drawer and the list each get a dialog code from the intent, 0 when the extra is
        // missing.
        mNavigationDrawerFragment = NavigationDrawerFragment.getInstance(
                intent.getIntExtra(NavigationDrawerFragment.OPEN_DIALOG_BY_CODE, 0));
        content[0] = MainListFragment.newInstance(intent.getIntExtra(MainListFragment.OPEN_DIALOG, 0));
        content[1] = new MapFragment();
        content[2] = new WalletFragment();
        // All contents go into the same container at once and only the list stays visible.
        // Switching tabs later only shows and hides fragments, so none is recreated and none loses
        // its state.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.navigation_drawer, mNavigationDrawerFragment)
                .add(R.id.container, content[0])
                .add(R.id.container, content[1]).hide(content[1])
                .add(R.id.container, content[2]).hide(content[2])
                .commit();
        // Runs the transaction now, so the fragments are attached before any tab listener calls
        // showContent on them.
        getSupportFragmentManager().executePendingTransactions();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int title : TAB_TITLES) {
            // Each listener picks the content by the tab's position, not its title. Unselect and
            // reselect do nothing, because showContent already hides every other fragment.
            actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    showContent(tab.getPosition(), ft);
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            }));
        }

        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mNavigationDrawerFragment.updatePaidUI();
        // only now has the drawer its views, which a finished purchase updates
        if (getIntent().getIntExtra(NavigationDrawerFragment.OPEN_DIALOG_BY_CODE, 0)
                == NavigationDrawerFragment.OPEN_DIALOG_BUY_WIDGET_CODE) {
            mNavigationDrawerFragment.showBuyWidgetDialog();
        }
    }

    /**
     * Shows the content at position, which must be 0 to 2, and hides the others inside the tab's
     * own transaction ft. This method does not commit ft.
     */
    private void showContent(int position, FragmentTransaction ft) {
        for (int i = 0; i < content.length; i++) {
            if (i == position) {
                ft.show(content[i]);
            } else {
                ft.hide(content[i]);
            }
        }
        // The wallet is asked to check its load state only after its view has been created.
        if (content[position] instanceof WalletFragment && content[position].getView() != null) {
            ((WalletFragment) content[position]).checkWalletLoadState();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(String tag) {
        // FIRST_LOADED arrives while the drawer is created, before the tabs, which start on the list
        ActionBar actionBar = getSupportActionBar();
        // With no tabs yet there is nothing to select. Otherwise any drawer item, whatever its
        // tag, brings back tab mode and selects the list tab.
        if (actionBar.getTabCount() > 0) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.selectTab(actionBar.getTabAt(0));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // just the items that the shown tab handles: the list marks no station safe, the wallet has none;
            // showing or hiding the list and the map, which have menus, builds the menu anew
            int tab = getSupportActionBar().getSelectedNavigationIndex();
            if (tab == 0) {
                menu.removeItem(R.id.addSafe);
            } else if (tab == 2) {
                menu.clear();
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets each result first; only results it does not claim reach the
        // superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        MapFragment map = (MapFragment) content[1];
        // Back first closes an open map detail, but only while the map tab is visible. In every
        // other case it acts as normal.
        if (map.isVisible() && map.isDetailVisible) {
            map.closeDetail();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHelper.dispose();
    }
}
