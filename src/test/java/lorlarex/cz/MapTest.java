/*
 * Exercises the map tab: markers for inspector reports and safe stations, the station detail with
 * its previous, next and close buttons, and the safe-station detail with its history. It also
 * covers a city without map support and the choice of marker icon by vehicle type, age and state.
 * Each map test starts the main screen with a selected city, waits for that city's reports from
 * the server and switches to the map tab. Later steps tap markers and buttons and read the
 * fragment's views.
 */
package lorlarex.cz;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.fragment.MapFragment;
import lorlarex.cz.model.PostModel;
import lorlarex.cz.utils.IconCreator;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MapTest extends AppTest {

    private MainActivity activity;
    private View mapRoot;

    /** Starts the app with the city selected and its reports loaded, on the map tab. */
    private GoogleMap openMap(String cityId) throws Exception {
        // The drawer must start closed, or the tabs do not show and the map tab cannot be
        // selected.
        drawerLearned();
        selectCity(cityId);
        activity = startMain();
        // City 3 is not waited on, since its test checks only that no map is shown.
        idleUntil(() -> !PostController.getInstance().getPosts().isEmpty() || "3".equals(cityId));
        // Tab index 1 is the map tab.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        idle();
        // mapRoot is kept because every helper below looks its views up there.
        mapRoot = fragment().getView();
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    private MapFragment fragment() {
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            // Found by type among the activity's fragments, since the test holds no reference to
            // it.
            if (f instanceof MapFragment) return (MapFragment) f;
        }
        throw new AssertionError("no map");
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Each entry is the marker's snippet followed by its title, e.g. "INSPECTOR 101".
        for (Marker m : map.getMarkers()) titles.add(m.getSnippet() + " " + m.getTitle());
        return titles;
    }

    private int visibility(int id) {
        return mapRoot.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) mapRoot.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        mapRoot.findViewById(id).performClick();
        idle();
    }

    @Test
    public void inspectorMarkersOpenTheStationDetailWithPreviousNextAndClose() throws Exception {
        GoogleMap map = openMap("1");
        // post 3 at station 104 is canceled: its station is left out
        assertEquals(List.of("INSPECTOR 101", "INSPECTOR 103", "INSPECTOR 102"), titles(map));

        // Marker 0 is station 101.
        map.clickMarker(map.getMarkers().get(0));
        assertEquals(View.VISIBLE, visibility(R.id.mapLisrWrap_rl));
        assertEquals(View.GONE, visibility(R.id.mapSwitchBtn));
        // The header shows the station's name.
        assertEquals("Můstek", text(R.id.mapListStationHeader_txt));
        StickyListHeadersListView reports = (StickyListHeadersListView) mapRoot.findViewById(R.id.stickyListHeadersListView);
        // Exactly one report belongs to that station: post 1.
        assertEquals(1, reports.getAdapter().getCount());
        assertEquals(1, ((PostModel) reports.getAdapter().getItem(0)).getId());

        click(R.id.mapListNext_btn);
        assertEquals("Želivského", text(R.id.mapListStationHeader_txt));
        // Previous and next walk the stations in a fixed order: Náměstí Míru, Můstek, Želivského.
        // Two steps back from Želivského end at Náměstí Míru.
        click(R.id.mapListPrevious_btn);
        click(R.id.mapListPrevious_btn);
        assertEquals("Náměstí Míru", text(R.id.mapListStationHeader_txt));
        click(R.id.mapListNext_btn);
        assertEquals("Můstek", text(R.id.mapListStationHeader_txt));

        click(R.id.mapCloseList_btn);
        assertEquals(View.GONE, visibility(R.id.mapLisrWrap_rl));
        assertEquals(View.VISIBLE, visibility(R.id.mapSwitchBtn));
        // isDetailVisible follows the open detail, so closing it clears the flag.
        assertFalse(fragment().isDetailVisible);

        map.clickMarker(map.getMarkers().get(1));
        assertTrue(fragment().isDetailVisible);
        assertTrue(fragment().isVisible());
        // Back only closes the open detail; the activity does not finish.
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.mapLisrWrap_rl));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void safeLayerShowsSafeStationWithItsHistory() throws Exception {
        GoogleMap map = openMap("1");
        click(R.id.mapShowSaveStationsBtn);
        // The safe markers arrive with a later answer, so the test waits for them.
        idleUntil(() -> titles(map).contains("SAFE 105"));
        // The three inspector markers plus the one safe marker.
        assertEquals(4, map.getMarkers().size());

        // The safe marker is the last one added.
        map.clickMarker(map.getMarkers().get(3));
        assertEquals(View.VISIBLE, visibility(R.id.mapDominationDetailWrap_rl));
        // The safe detail replaces the report list; the two are not shown together.
        assertEquals(View.GONE, visibility(R.id.mapLisrWrap_rl));
        assertEquals("Hlavní nádraží", text(R.id.stationTxt));
        assertEquals("rider", text(R.id.dominatorTxt));
        ListView history = (ListView) mapRoot.findViewById(R.id.dominationChangesListView);
        // The history arrives after the tap, so the test waits for its adapter.
        idleUntil(() -> history.getAdapter() != null);
        assertEquals(2, history.getAdapter().getCount());
        // With two entries in the history, the previous-dominator text shows.
        assertEquals(View.VISIBLE, visibility(R.id.previousDominationTxt));

        click(R.id.mapShowInspectorsBtn);
        // The inspectors button takes the inspector markers away and leaves the safe layer.
        assertEquals(List.of("SAFE 105"), titles(map));

        // a safe post without its user shows no name
        PostController.getInstance().getWhitePosts().get(0).setUser(null);
        // The detail reads the post object held by PostController when the marker is tapped, so
        // the edit above shows at once.
        map.clickMarker(map.getMarkers().get(0));
        assertEquals("", text(R.id.dominatorTxt));

        // the history asked for just before the map is left does not come back to it
        offline();
        map.clickMarker(map.getMarkers().get(0));
        // The fragment is removed while the failing request is still in flight; the test passes if
        // the late answer throws nothing once idle runs.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment()).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
    }

    @Test
    public void cityWithoutMapSupportShowsTheNoMapText() throws Exception {
        openMap("3");
        // Since city 3 has no map support, the MapView is hidden.
        assertEquals(View.GONE, visibility(R.id.map));
        assertEquals(View.VISIBLE, visibility(R.id.no_map_dialog_layout));
        assertEquals(app.getString(R.string.city_map_support), text(R.id.no_map_txt));
    }

    private static PostModel post(int type, int minutesAgo, boolean canceled) {
        // Only type, canceled and date are set, since the icon depends on these and on the second
        // argument.
        PostModel p = new PostModel();
        p.setType(type);
        p.setCanceled(canceled);
        // The date is formatted in the default time zone, minutesAgo minutes before now.
        p.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - minutesAgo * 60_000L)));
        return p;
    }

    @Test
    public void iconDependsOnVehicleAgeAndState() {
        // Types 1 to 3 pick metro, tram and bus icons. Age picks the tier: 19 minutes gives tier
        // 1, 21 and 44 give tier 2, 46 and more give tier 3.
        assertEquals(R.drawable.metro_red_1, IconCreator.getMarkerIconResource(post(1, 19, false), false));
        assertEquals(R.drawable.metro_red_2, IconCreator.getMarkerIconResource(post(1, 21, false), false));
        assertEquals(R.drawable.metro_red_2, IconCreator.getMarkerIconResource(post(1, 44, false), false));
        assertEquals(R.drawable.metro_red_3, IconCreator.getMarkerIconResource(post(1, 46, false), false));
        // A canceled post, or true as the second argument, turns the icon green and keeps its age
        // tier.
        assertEquals(R.drawable.metro_green_1, IconCreator.getMarkerIconResource(post(1, 5, true), false));
        assertEquals(R.drawable.metro_green_2, IconCreator.getMarkerIconResource(post(1, 30, false), true));
        assertEquals(R.drawable.tram_red_1, IconCreator.getMarkerIconResource(post(2, 5, false), false));
        assertEquals(R.drawable.tram_green_3, IconCreator.getMarkerIconResource(post(2, 60, true), false));
        assertEquals(R.drawable.tram_green_2, IconCreator.getMarkerIconResource(post(2, 30, false), true));
        assertEquals(R.drawable.bus_red_2, IconCreator.getMarkerIconResource(post(3, 30, false), false));
        assertEquals(R.drawable.bus_green_1, IconCreator.getMarkerIconResource(post(3, 5, true), false));
        assertEquals(R.drawable.bus_green_3, IconCreator.getMarkerIconResource(post(3, 60, false), true));
        // Type 7 takes the metro tier 1 icon whatever its age, coloured only by the second
        // argument: being canceled alone leaves it red.
        assertEquals(R.drawable.metro_red_1, IconCreator.getMarkerIconResource(post(7, 60, true), false));
        assertEquals(R.drawable.metro_green_1, IconCreator.getMarkerIconResource(post(7, 60, false), true));
    }
}
