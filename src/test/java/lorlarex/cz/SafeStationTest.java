/*
 * Tests marking a station safe from the map tab's menu. startOnMapTab logs in as rider, selects a
 * city and picks tab 1. open reuses that activity and waits until the dialog's stations have
 * loaded. The tests cover the validation toasts in order, the server's refusals, offline queueing,
 * and the refusal in a city without a map.
 */
package lorlarex.cz;

import android.app.Dialog;
import android.support.v7.app.ActionBar;
import android.view.View;

import org.junit.Test;

import java.util.List;

import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.database.PostContract;
import lorlarex.cz.model.PostModel;
import stubs.server.SafeMark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SafeStationTest extends AppTest {

    private MainActivity activity;

    /**
     * The checks run in the order empty station, station not in the list, empty line, no type. No
     * direction or count is asked. The server keeps its two marks until the form is valid.
     */
    @Test
    public void markValidatesEachFieldThenReachesTheServer() throws Exception {
        Dialog d = open("1");
        View ok = d.findViewById(R.id.okBtn);
        ok.performClick();
        assertEquals(app.getString(R.string.add_form_empty_station), toast());
        set(d, R.id.stationTxt, "Zizkovska");
        ok.performClick();
        assertEquals(app.getString(R.string.add_form_station_not_from_list), toast());
        set(d, R.id.stationTxt, "Žižkovská");
        ok.performClick();
        assertEquals(app.getString(R.string.add_form_empty_line), toast());
        set(d, R.id.linkNumberTxt, "9");
        ok.performClick();
        assertEquals(app.getString(R.string.add_form_no_type), toast());
        assertEquals(2, server.state.safeMarks.size());

        d.findViewById(R.id.transportTram).performClick();
        ok.performClick();
        idleUntil(() -> app.getString(R.string.station_marked_safe).equals(toast()));
        // The new mark is appended at index 2: tram (type 2), line "9", station Žižkovská (106).
        SafeMark m = server.state.safeMarks.get(2);
        assertEquals(106, m.stationId);
        assertEquals(2, m.userId);
        assertEquals(2, m.type);
        assertEquals("9", m.line);
        // Afterwards the controller's safe list must show station 106 first.
        idleUntil(() -> !PostController.getInstance().getWhitePosts().isEmpty()
                && PostController.getInstance().getWhitePosts().get(0).getStationId() == 106);
    }

    @Test
    public void tooFastMarkIsRefusedAndOfflineMarkIsQueued() throws Exception {
        // User 2 marked station 201 in city 2 a minute ago. The new mark in city 1 is refused
        // anyway, so the server counts recent marks across cities.
        SafeMark far = new SafeMark();
        far.id = 3;
        far.stationId = 201;
        far.cityId = "2";
        far.userId = 2;
        far.date = System.currentTimeMillis() - 60_000;
        synchronized (server.state) {
            server.state.safeMarks.add(far);
        }
        Dialog d = open("1");
        fill(d, "Můstek", "A", R.id.transportMetro);
        d.findViewById(R.id.okBtn).performClick();
        String tooFast = app.getString(R.string.white_post_too_fast);
        // Only the text before the first '%' is compared, because the rest of the message is
        // filled in at runtime.
        idleUntil(() -> toast() != null && toast().startsWith(tooFast.substring(0, tooFast.indexOf('%'))));
        assertEquals(3, server.state.safeMarks.size());

        // any other refusal is shown as such, not as a marked station
        synchronized (server.state) {
            // With station 103 removed on the server only, the dialog still offers Želivského, and
            // the server refuses it.
            server.state.stations.remove(server.state.station(103));
        }
        d = open("1");
        fill(d, "Želivského", "C", R.id.transportTram);
        d.findViewById(R.id.okBtn).performClick();
        // The server's own refusal code is shown as the toast, and no mark is added.
        idleUntil(() -> "STATION_NOT_FOUND".equals(toast()));
        assertEquals(3, server.state.safeMarks.size());
        assertFalse(d.isShowing());

        d = open("1");
        fill(d, "Květná", "B", R.id.transportBus);
        // Offline after the dialog has loaded its stations, so only the submit fails.
        offline();
        d.findViewById(R.id.okBtn).performClick();
        idleUntil(() -> app.getString(R.string.saved_to_the_db).equals(toast()));
        List<PostModel> queued = new PostContract(app).getPosts();
        assertEquals(1, queued.size());
        PostModel q = queued.get(0);
        // A queued safe mark is a post with the safe flag set; the bus gives type 3.
        assertTrue(q.isSafe());
        assertEquals(104, q.getStationId());
        assertEquals("B", q.getLine());
        assertEquals(3, q.getType());
        assertEquals("1", q.getCityId());
        assertEquals(2, q.getUser().getId());
    }

    @Test
    public void cityWithoutMapCannotMarkSafe() throws Exception {
        // City 3 has no map, so the menu item shows safe_map_support and opens no form.
        startOnMapTab("3");
        shadowOf(activity).clickMenuItem(R.id.addSafe);
        assertEquals(app.getString(R.string.safe_map_support), toast());
    }

    /** Opens the dialog from the map tab's menu and waits for the stations. */
    private Dialog open(String cityId) throws Exception {
        // cityId counts only on the first call; later calls reuse the activity in whatever city it
        // already has.
        if (activity == null) {
            startOnMapTab(cityId);
        }
        shadowOf(activity).clickMenuItem(R.id.addSafe);
        idleUntil(() -> dialog().isShowing() && dialog().findViewById(R.id.okBtn) != null);
        Dialog d = dialog();
        idleUntil(() -> d.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        return d;
    }

    /** Logged in as rider, not the first run (the drawer stays closed, so the tabs show), the map tab chosen. */
    private void startOnMapTab(String cityId) throws Exception {
        drawerLearned();
        logIn(2);
        selectCity(cityId);
        activity = startMain();
        ActionBar bar = activity.getSupportActionBar();
        // Tab 1 is the map tab. The idle lets the tab switch settle before the menu is used.
        bar.selectTab(bar.getTabAt(1));
        idle();
    }

    /**
     * type is the id of the transport view to click, not the stored type value.
     */
    private static void fill(Dialog d, String station, String line, int type) {
        set(d, R.id.stationTxt, station);
        set(d, R.id.linkNumberTxt, line);
        d.findViewById(type).performClick();
    }
}
