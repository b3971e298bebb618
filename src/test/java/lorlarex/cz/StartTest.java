/*
 * Robolectric tests of the main screen's city handling: the first-run pick, switching city from
 * the drawer, keeping the pick after a restart, dropping a stale station answer, leaving a
 * destroyed screen untouched, and each tab's action menu. Each test drives MainActivity through
 * helpers inherited from AppTest. It then runs the main looper with idleUntil until the
 * PostController and CityController instances from getInstance reach the wanted state. Only then
 * does it assert on views, the StationContract table and those controllers.
 */
package lorlarex.cz;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.controller.CityController;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.database.StationContract;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void firstRunLoadsCitiesAndAPickedCityFillsTheList() throws Exception {
        MainActivity activity = startMain();
        // No city is selected beforehand, so the test expects a dialog to open by itself; waiting
        // for it to show is what lets pick choose from it.
        idleUntil(() -> dialog() != null && dialog().isShowing());

        pick("Město Vltavín");
        // A non-empty post list is the sign that the picked city's data has arrived.
        idleUntil(() -> PostController.getInstance().getPosts().size() > 0);

        assertEquals("1", CityController.getInstance(app).getSelectedCityId());
        assertEquals(6, new StationContract(app).getStations("1").size());
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.stickyListHeadersListView);
        ListAdapter adapter = list.getAdapter();
        // The adapter counts list rows, not stations: four rows against the six stations stored
        // for city 1.
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void drawerSelectCitySwitchesToAnotherCity() throws Exception {
        selectCity("1");
        MainActivity activity = startMain();
        // Waiting for city 1's posts first matters: otherwise the later wait for an empty list
        // could pass before the switch even starts.
        idleUntil(() -> PostController.getInstance().getPosts().size() > 0);

        activity.findViewById(R.id.selectCity_layout).performClick();
        idleUntil(StartTest::cityListShown);
        pick("Jezerov");
        // Jezerov is expected to have no posts, so an empty list is the signal that the switch to
        // it finished.
        idleUntil(() -> PostController.getInstance().getPosts().isEmpty());

        assertEquals("3", CityController.getInstance(app).getSelectedCityId());
        assertEquals(4, new StationContract(app).getStations("3").size());
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.stickyListHeadersListView);
        assertEquals(0, list.getAdapter().getCount());
        // the drawer closes with an animation: let its time pass and run the frame's scroll step
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).computeScroll();
        idle();
        assertEquals("Jezerov", String.valueOf(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void pickedCityIsKeptAcrossARestart() throws Exception {
        startMain();
        idleUntil(StartTest::cityListShown);
        pick("Dunajec");
        idleUntil(() -> PostController.getInstance().getPosts().size() > 0);

        // Everything asserted after this call is expected to survive it: the city id of the posts,
        // the title, the currency and the loaded-stations flag all belong to Dunajec, id 2.
        freshApp();
        MainActivity again = startMain();
        idleUntil(() -> PostController.getInstance().getPosts().size() > 0);

        assertEquals("2", PostController.getInstance().getPosts().get(0).getCityId());
        assertEquals("Dunajec", String.valueOf(again.getSupportActionBar().getTitle()));
        assertEquals("EUR", CityController.getInstance(app).getSelectedCity().getCurrency());
        assertTrue(CityController.getInstance(app).isHasStationLoaded());
    }

    @Test
    public void aLateStationAnswerForAnEarlierPickIsNotAnnounced() throws Exception {
        CityController cities = CityController.getInstance(app);
        cities.loadCities(app, null);
        idleUntil(() -> cities.getCities().size() == 3);
        // A one-element array because a local captured by the lambda must be effectively final;
        // the listener counts announcements in it.
        int[] announced = {0};
        cities.addChangedCityListener(() -> announced[0]++);
        cities.setSelectedCity(0, tag -> { });
        idleUntil(() -> announced[0] == 1);

        // Index 2 is picked and at once overtaken by index 0 with no idle between, so the answer
        // for index 2 arrives late; only the last pick may be announced, making the total 2 rather
        // than 3 and leaving id 1 selected.
        cities.setSelectedCity(2, tag -> { });
        cities.setSelectedCity(0, tag -> { });
        idle();
        assertEquals(2, announced[0]);
        assertEquals("1", cities.getSelectedCityId());
    }

    @Test
    public void aClosedMainScreenNoLongerFollowsLoadsAndCityChanges() throws Exception {
        selectCity("1");
        // Built directly rather than through startMain so the test keeps the controller and can
        // drive it to destroy.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> PostController.getInstance().getPosts().size() > 0);
        GoogleMap oldMap = ((MapView) closed.get().findViewById(R.id.map)).getMap();
        List<Marker> oldMarkers = new ArrayList<>(oldMap.getMarkers());
        TextView oldPrice = (TextView) closed.get().findViewById(R.id.text_price_1);
        closed.pause().stop().destroy();

        MainActivity activity = startMain();
        activity.findViewById(R.id.selectCity_layout).performClick();
        idleUntil(StartTest::cityListShown);
        pick("Dunajec");
        // City 1's posts are already loaded, so a size check alone would pass at once; the city id
        // of the first post makes the wait last until Dunajec's posts arrive.
        idleUntil(() -> PostController.getInstance().getPosts().size() > 0
                && "2".equals(PostController.getInstance().getPosts().get(0).getCityId()));
        // The destroyed screen's map and price view are expected to keep what they had while the
        // new screen loads city 2.
        assertEquals(oldMarkers, oldMap.getMarkers());
        assertEquals("", oldPrice.getText().toString());
    }

    @Test
    public void eachTabShowsJustTheActionsItsScreenHandles() throws Exception {
        drawerLearned();
        selectCity("1");
        MainActivity activity = startMain();
        idleUntil(() -> PostController.getInstance().getPosts().size() > 0);
        ActionBar bar = activity.getSupportActionBar();

        assertEquals("[Add inspector, Refresh]", actions(activity));
        bar.selectTab(bar.getTabAt(1));
        idle();
        assertEquals("[Add inspector, Refresh, Mark station safe]", actions(activity));
        bar.selectTab(bar.getTabAt(2));
        idle();
        assertEquals("[]", actions(activity));
    }

    /** The titles of the items on the action bar's menu. */
    private static String actions(MainActivity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    private static boolean cityListShown() {
        // Narrower than any dialog merely showing: the dialog must be an AlertDialog with a list
        // view, as the city choice is.
        return dialog() != null && dialog().isShowing() && ((AlertDialog) dialog()).getListView() != null;
    }
}
