/*
 * Holds the views of a station-detail panel, looked up once from the given root view: previous,
 * next and close buttons, two layout wrappers, header and time-ago texts, and a sticky-header
 * list. The fields are public so callers use them directly.
 */
package lorlarex.cz.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lorlarex.cz.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MapStationDetailView {
    public ImageButton previousBtn;
    public ImageButton nextBtn;
    public ImageButton closeBtn;
    public RelativeLayout wrap;
    public RelativeLayout mapControlWrap;
    public TextView stationHeader;
    public TextView stationTimeAgoTxt;
    public StickyListHeadersListView listView;

    /**
     * Any id missing from the view leaves its field null, and a view of another type makes the
     * cast throw.
     */
    public MapStationDetailView(View view) {
        previousBtn = (ImageButton)view.findViewById(R.id.mapListPrevious_btn);
        nextBtn = (ImageButton)view.findViewById(R.id.mapListNext_btn);
        closeBtn = (ImageButton)view.findViewById(R.id.mapCloseList_btn);
        wrap = (RelativeLayout)view.findViewById(R.id.mapLisrWrap_rl);
        mapControlWrap = (RelativeLayout)view.findViewById(R.id.mapControl_rl);
        stationHeader = (TextView)view.findViewById(R.id.mapListStationHeader_txt);
        stationTimeAgoTxt = (TextView)view.findViewById(R.id.stationTimeAgoTxt);
        listView = (StickyListHeadersListView)view.findViewById(R.id.stickyListHeadersListView);
    }
}
