/*
 * Tests the dialog for reporting inspectors, opened from the main menu. open logs in as rider and
 * starts city 1 only once, then reuses the activity, and waits until the dialog's progress layout
 * hides. The tests cover station suggestions, the validation toasts in their order, refusal of
 * logged-out users and of a marked station, and offline queueing into the local post table.
 */
package lorlarex.cz;

import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.database.PostContract;
import lorlarex.cz.model.PostModel;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.server.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportInspectorsTest extends AppTest {

    /**
     * Shared by open across calls in one test, so a second dialog can open on the same screen.
     */
    private MainActivity activity;

    @Test
    public void reportSuggestsStationsAndReachesTheServer() throws Exception {
        Dialog d = open();
        AutoCompleteTextView station = (AutoCompleteTextView) d.findViewById(R.id.stationTxt);
        ListAdapter suggestions = station.getAdapter();
        ((Filterable) suggestions).getFilter().filter("mustek");
        idleUntil(() -> suggestions.getCount() == 1);
        assertEquals("Můstek", suggestions.getItem(0));

        // From Hlavní nádraží (105) toward Můstek (101), three inspectors, line "c", tram. The
        // server stores type 2 and keeps the line lowercase as typed.
        fill(d, "Hlavní nádraží", "Můstek", R.id.threeTxt, "c", R.id.transportTram);
        set(d, R.id.commentTxt, "U dveří");
        d.findViewById(R.id.okBtn).performClick();
        // Five starting posts plus this report; the new one is last in the server's list.
        idleUntil(() -> server.state.posts.size() == 6);
        Post p = server.state.posts.get(5);
        assertEquals(105, p.stationId);
        assertEquals(101, p.directionId);
        assertEquals("1", p.cityId);
        assertEquals(3, p.count);
        assertEquals("c", p.line);
        assertEquals(2, p.type);
        assertEquals("U dveří", p.note);
        assertEquals(2, p.userId);

        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.stickyListHeadersListView);
        // The list grows from 4 to 5, with the new report on top.
        idleUntil(() -> list.getAdapter().getCount() == 5);
        assertEquals("Hlavní nádraží", ((PostModel) list.getAdapter().getItem(0)).getStation());
    }

    /**
     * Each click reports only the first failing check. The order is: empty station, station not in
     * the list, direction not in the list, no count, empty line, no type. The server stays at five
     * posts throughout.
     */
    @Test
    public void eachMissingOrWrongFieldHasItsOwnToastInOrder() throws Exception {
        Dialog d = open();
        View ok = d.findViewById(R.id.okBtn);
        ok.performClick();
        assertEquals(app.getString(R.string.add_form_empty_station), toast());
        set(d, R.id.stationTxt, "Mustek");
        ok.performClick();
        // Although the filter matched "Mustek", only the exact accented name is accepted.
        assertEquals(app.getString(R.string.add_form_station_not_from_list), toast());
        set(d, R.id.stationTxt, "Můstek");
        set(d, R.id.directionTxt, "Nowhere");
        ok.performClick();
        assertEquals(app.getString(R.string.add_form_direction_not_from_list), toast());
        set(d, R.id.directionTxt, "");
        ok.performClick();
        // An empty direction is accepted, so the next missing field, the count, is reported.
        assertEquals(app.getString(R.string.add_form_no_count), toast());
        d.findViewById(R.id.oneTxt).performClick();
        ok.performClick();
        assertEquals(app.getString(R.string.add_form_empty_line), toast());
        set(d, R.id.linkNumberTxt, "A");
        ok.performClick();
        assertEquals(app.getString(R.string.add_form_no_type), toast());
        idle();
        assertEquals(5, server.state.posts.size());
    }

    @Test
    public void loggedOutUserIsRefused() throws Exception {
        selectCity("1");
        activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.addInspector);
        idle();
        assertEquals(app.getString(R.string.access_denied), toast());
        // Passes if there is no dialog at all, or if the dialog shown is not the report form.
        assertTrue(dialog() == null || dialog().findViewById(R.id.okBtn) == null);
    }

    @Test
    public void markedStationIsRefusedAndOfflineReportIsQueued() throws Exception {
        Dialog d = open();
        // The server refuses Můstek with already_marked: the dialog closes and no post is added.
        fill(d, "Můstek", "", R.id.twoTxt, "A", R.id.transportMetro);
        d.findViewById(R.id.okBtn).performClick();
        idleUntil(() -> app.getString(R.string.already_marked).equals(toast()));
        assertEquals(5, server.state.posts.size());
        assertFalse(d.isShowing());

        d = open();
        fill(d, "Květná", "Želivského", R.id.fiveTxt, "135", R.id.transportBus);
        set(d, R.id.commentTxt, "vzadu");
        // Going offline after open means the stations were loaded while online; only the submit
        // fails.
        offline();
        d.findViewById(R.id.okBtn).performClick();
        idleUntil(() -> app.getString(R.string.saved_to_the_db).equals(toast()));
        List<PostModel> queued = new PostContract(app).getPosts();
        assertEquals(1, queued.size());
        PostModel q = queued.get(0);
        assertEquals(104, q.getStationId());
        assertEquals(103, q.getDirectionId());
        assertEquals(5, q.getCount());
        assertEquals("135", q.getLine());
        assertEquals(3, q.getType());
        assertEquals("vzadu", q.getNote());
        assertEquals("1", q.getCityId());
        assertEquals(2, q.getUser().getId());
        // Queued reports keep the safe flag false; that flag is what separates them from queued
        // safe marks.
        assertFalse(q.isSafe());
        assertEquals(5, server.state.posts.size());
    }

    /** Logged in as rider in city 1, opens the dialog from the menu and waits for the stations. */
    private Dialog open() throws Exception {
        // Only the first call logs in and starts the activity; later calls reuse it.
        if (activity == null) {
            logIn(2);
            selectCity("1");
            activity = startMain();
            idleUntil(() -> PostController.getInstance().getPosts().size() > 0);
        }
        shadowOf(activity).clickMenuItem(R.id.addInspector);
        // Waits for a shown dialog that contains okBtn, so the report form is the one returned.
        idleUntil(() -> dialog().isShowing() && dialog().findViewById(R.id.okBtn) != null);
        Dialog d = dialog();
        idleUntil(() -> d.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        return d;
    }

    /**
     * count and type are view ids to click, not the stored values.
     */
    private static void fill(Dialog d, String station, String direction, int count, String line, int type) {
        set(d, R.id.stationTxt, station);
        set(d, R.id.directionTxt, direction);
        d.findViewById(count).performClick();
        set(d, R.id.linkNumberTxt, line);
        d.findViewById(type).performClick();
    }
}
