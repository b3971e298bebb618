package lorlarex.cz;

import android.widget.ListAdapter;

import org.junit.Test;

import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.controller.CityController;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.database.StationContract;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {

    @Test
    public void firstRunLoadsCitiesAndAPickedCityFillsTheList() throws Exception {
        MainActivity activity = startMain();
        idleUntil(() -> dialog() != null && dialog().isShowing());

        pick("Město Vltavín");
        idleUntil(() -> PostController.getInstance().getPosts().size() > 0);

        assertEquals("1", CityController.getInstance(app).getSelectedCityId());
        assertEquals(6, new StationContract(app).getStations("1").size());
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.stickyListHeadersListView);
        ListAdapter adapter = list.getAdapter();
        assertEquals(4, adapter.getCount());
    }
}
