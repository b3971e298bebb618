/*
 * Tests the main list of reports. Server posts are redated or added through addPost under the
 * server-state lock. start selects a city, launches MainActivity and waits for posts. The
 * sticky-header adapter is then checked for row count, day headers and row text. Further tests
 * cover refreshing by swipe and from the menu, loading the next page on scroll, and headers for
 * the same day in different years.
 */
package lorlarex.cz;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.model.PostModel;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.server.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReportListTest extends AppTest {

    /**
     * One day in milliseconds: 24 × 60 × 60,000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60_000L;

    private StickyListHeadersListView list;

    @Test
    public void listShowsTheReportsByDayAndRefreshes() throws Exception {
        long now = System.currentTimeMillis();
        synchronized (server.state) {
            // Post 1 dated now gives the "today" header at row 0. Post 4, a day earlier, puts row
            // 3 under a different header.
            server.state.post(1).date = now;
            server.state.post(4).date = now - DAY;
        }
        MainActivity activity = start("1");
        assertEquals(4, adapter().getCount());
        assertEquals(app.getString(R.string.today), header(0));
        assertNotEquals(adapter().getHeaderId(0), adapter().getHeaderId(3));
        assertNotEquals(header(0), header(3));
        View row = list.getWrappedList().getChildAt(0);
        // A row shows station → direction, then the count in brackets.
        assertEquals("Můstek \u2192 Náměstí Míru (2)", text(row, R.id.stationTxt));
        assertEquals("A", text(row, R.id.stationLine));
        assertEquals("Dva u eskalátorů", text(row, R.id.noteTxt));
        assertEquals("rider", text(row, R.id.userNameTxt));

        // Added after the list has loaded, so it can appear only through a refresh.
        addPost(105, "1", System.currentTimeMillis());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // The listener is a private field of SwipeRefreshLayout, read by reflection so onRefresh
        // can be called the way a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idleUntil(() -> adapter().getCount() == 5);
        assertEquals("Hlavní nádraží", ((PostModel) adapter().getItem(0)).getStation());
        // The spinner must be off once the reload ends.
        assertFalse(swipe.isRefreshing());

        addPost(106, "1", System.currentTimeMillis());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idleUntil(() -> adapter().getCount() == 6);
        assertEquals("Žižkovská", ((PostModel) adapter().getItem(0)).getStation());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // 25 posts, 200 to 224 minutes old, plus city 1's four make 29. The first page shows 20,
        // and selecting row 19 loads the remaining 9.
        for (int i = 0; i < 25; i++) {
            addPost(103, "1", System.currentTimeMillis() - (200 + i) * 60_000L);
        }
        start("1");
        assertEquals(20, adapter().getCount());
        list.setSelection(19);
        idleUntil(() -> adapter().getCount() == 29);
    }

    /** A day of one year is not a day of another: not in the header ids (year*1000 + day, not day + year), nor "Today". */
    @Test
    public void daysOfDifferentYearsGetTheirOwnHeaders() throws Exception {
        // Posts go to city 3: one on today's day of the year but a year ago, one on day 1 of last
        // year, and one on day 2 of the year before. Summing day and year gives the same value for
        // the last two.
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        long yearAgo = at(year - 1, today.get(Calendar.DAY_OF_YEAR), 12);
        addPost(301, "3", yearAgo);
        addPost(302, "3", at(year - 1, 1, 12));
        addPost(303, "3", at(year - 2, 2, 12));
        start("3");
        assertEquals(3, adapter().getCount());
        assertNotEquals(adapter().getHeaderId(1), adapter().getHeaderId(2));
        // A post a year old is shown by day and month, not as today.
        assertEquals(new SimpleDateFormat("dd.MM").format(new Date(yearAgo)), header(0));
    }

    /**
     * Also stores the list view for adapter() and header().
     */
    private MainActivity start(String cityId) throws Exception {
        selectCity(cityId);
        MainActivity activity = startMain();
        idleUntil(() -> PostController.getInstance().getPosts().size() > 0);
        list = (StickyListHeadersListView) activity.findViewById(R.id.stickyListHeadersListView);
        return activity;
    }

    private StickyListHeadersAdapter adapter() {
        return (StickyListHeadersAdapter) list.getAdapter();
    }

    private String header(int position) {
        // Builds the header view for that row and reads its text.
        return ((TextView) adapter().getHeaderView(position, null, list)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * clear() zeroes every field first, so the result is exactly that hour with no leftover
     * minutes or milliseconds. A midday hour keeps the time away from the edges of the day.
     */
    private static long at(int year, int dayOfYear, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DAY_OF_YEAR, dayOfYear);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTimeInMillis();
    }

    /**
     * Ids start at 1000 plus the current count, so they stay unique as long as posts are only
     * appended. The published date and createdAt are set to the same time.
     */
    private static void addPost(int stationId, String cityId, long date) {
        synchronized (server.state) {
            Post p = new Post();
            p.id = 1000 + server.state.posts.size();
            p.stationId = stationId;
            p.cityId = cityId;
            p.line = "9";
            p.type = 2;
            p.count = 1;
            p.userId = 1;
            p.date = p.createdAt = date;
            server.state.posts.add(p);
        }
    }
}
