/*
 * Shows a form for reporting inspectors: the user picks a transport type and a count, and types a
 * line, a station, an optional direction and a comment. Station suggestions come from the rows
 * StationContract holds for the city selected in CityController; if CityController reports
 * stations not yet loaded, the dialog asks it to load them and rebuilds the suggestions when
 * loaded is called back. On OK, checkInputData validates the form, station names are turned into
 * ids, and PostController.uploadPost runs with this dialog as callback. loaded then either hands
 * RESULT_OK to the target fragment and closes, or closes on ERROR.
 */
package lorlarex.cz.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import lorlarex.cz.R;
import lorlarex.cz.adapter.StationAutoCompleteAdapter;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.controller.CityController;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.database.StationContract;
import lorlarex.cz.interfaces.OnLoadFinishCallback;
import lorlarex.cz.model.StationModel;

public class AddInspectorDialog extends DialogFragment implements OnLoadFinishCallback
{


    /**
     * Selected count, 0 meaning none chosen; selectCount sets it to 1 to 5 and checkInputData
     * rejects 0.
     */
    private int                   count;
    /**
     * 0 means none chosen, 1 metro, 2 tram, 3 bus, as mapped in selectTransportType.
     */
    private int                   transportType;
    /**
     * Holds this dialog so the anonymous OK listener can pass the dialog as callback, since inside
     * that listener this refers to the listener.
     */
    private OnLoadFinishCallback  listener;
    /**
     * Kept in step with stationsName: names drive autocomplete and validation, while this list
     * supplies ids for the same names in getStationId.
     */
    private ArrayList<StationModel> stations;
    private ArrayList<String>       stationsName = new ArrayList<String>();

    private View transportNone;
    private View transportMetro;
    private View transportTram;
    private View transportBus;

    private EditText        line;
    private AutoCompleteTextView station;
    private AutoCompleteTextView direction;
    private EditText        comment;
    private View            countNone;
    private View            one;
    private View            two;
    private View            three;
    private View            four;
    private View            five;
    private Button          okBtn;
    private Button          cancelBtn;
    private PostController  controller;
    private View            loadingLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Starts with no transport type chosen, so the user must tap one before checkInputData
        // passes.
        transportType = 0;

        controller = PostController.getInstance();
        listener = this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_post, null);

        transportNone = view.findViewById(R.id.transportNone);
        transportMetro = view.findViewById(R.id.transportMetro);
        transportTram = view.findViewById(R.id.transportTram);
        transportBus = view.findViewById(R.id.transportBus);
        
        line = (EditText) view.findViewById(R.id.linkNumberTxt);
        station = (AutoCompleteTextView) view.findViewById(R.id.stationTxt);
        direction = (AutoCompleteTextView) view.findViewById(R.id.directionTxt);
        countNone = view.findViewById(R.id.countNone);
        one = view.findViewById(R.id.oneTxt);
        two = view.findViewById(R.id.twoTxt);
        three = view.findViewById(R.id.threeTxt);
        four = view.findViewById(R.id.fourTxt);
        five = view.findViewById(R.id.fiveTxt);
        comment = (EditText) view.findViewById(R.id.commentTxt);
        okBtn = (Button) view.findViewById(R.id.okBtn);
        cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        loadingLayout = view.findViewById(R.id.progressLayout);
        // Hidden at start and shown only while a station load or an upload is running; loaded
        // hides it again.
        loadingLayout.setVisibility(View.GONE);

	    // Must run after station and direction are found, since it sets adapters on them; before
	    // stations are loaded it yields an empty suggestion list.
	    setAutoCompleteAdapters();
	    
        transportMetro.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectTransportType(1);
            }
        });

        transportTram.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectTransportType(2);
            }
        });

        transportBus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectTransportType(3);
            }
        });

        one.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectCount(1);
            }
        });

        two.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectCount(2);
            }
        });

        three.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectCount(3);
            }
        });

        four.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectCount(4);
            }
        });

        five.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectCount(5);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                if (checkInputData())
                {
                    // Blocks repeat taps while the upload runs; loaded re-enables the button
                    // whatever tag arrives.
                    okBtn.setClickable(false);
		            loadingLayout.setVisibility(View.VISIBLE);
                    // Names become ids through getStationId: an empty direction matches no station
                    // name and is sent as 0, while the station was already checked against the
                    // list.
                    controller.uploadPost(getStationId(station.getText().toString()), getStationId(direction.getText().toString()), line.getText().toString(), comment.getText().toString(), CityController.getInstance(getActivity()).getSelectedCityId(), count, transportType, ((FareBanditApplication) getActivity().getApplication()).getSecuritySingleton().getUser().getId(), getActivity(), listener);
		
                }
            }
        });

        // Stations already in the database are shown at once; otherwise the progress layout stays
        // until CityController calls loaded with STATIONS_LOADED.
        if (!CityController.getInstance(getActivity()).isHasStationLoaded())
        {
	        loadingLayout.setVisibility(View.VISIBLE);
            CityController.getInstance(getActivity()).loadStations(this);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);



        return builder.create();
    }
    
    /**
     * Reloads the selected city's stations from the database and refills the name list, so it can
     * run again after a load; station and direction share one adapter.
     */
    private void setAutoCompleteAdapters(){

        StationContract stationContract = new StationContract(getActivity());
        stations = stationContract.getStations(CityController.getInstance(getActivity()).getSelectedCityId());
        stationsName.clear();
        for (StationModel s : stations)
        {
            stationsName.add(s.getName());
        }

        StationAutoCompleteAdapter adapter = new StationAutoCompleteAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, stationsName);

        station.setAdapter(adapter);

        direction.setAdapter(adapter);

    }
    
    @Override
    public void loaded(String tag)
    {
        // Tags are compared with ==, so only the exact constant objects from PostController and
        // CityController select a branch.
        if (tag == PostController.POST_ADDED)
        {
            sendResultBack();
        } else if (tag == PostController.ERROR)
        {
            dismiss();
        } else if (tag == CityController.STATIONS_LOADED)
        {
	        setAutoCompleteAdapters();
        }
        // Runs for every tag, including unknown ones and after a dismiss, so the button and
        // progress layout are always reset.
        okBtn.setClickable(true);
	    loadingLayout.setVisibility(View.GONE);
    }

    private void selectTransportType(int type){
	    
        // All three buttons are reset first so at most one shows as selected; e.g.
        // selectTransportType(2) leaves transportType at 2 with only tram highlighted.
        transportMetro.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));
        transportTram.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));
        transportBus.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));

        // Any value other than 1 to 3 leaves the type at 0 with no button highlighted.
        transportType = 0;
        
        switch(type){
            
            case 1:
                transportType = 1;
                transportMetro.setBackgroundColor(getActivity().getResources().getColor(R.color.dividers_light));
                break;
            case 2:
                transportType = 2;
                transportTram.setBackgroundColor(getActivity().getResources().getColor(R.color.dividers_light));
                break;
            case 3:
                transportType = 3;
                transportBus.setBackgroundColor(getActivity().getResources().getColor(R.color.dividers_light));
                break;
        }
        
    }

    private void selectCount(int selectedCount){

        one.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));
        two.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));
        three.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));
        four.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));
        five.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));

        // Same pattern as selectTransportType: any value outside 1 to 5 leaves count at 0 and
        // nothing highlighted.
        count = 0;

        switch(selectedCount){

            case 1:
                count = 1;
                one.setBackgroundColor(getActivity().getResources().getColor(R.color.dividers_light));
                break;
            case 2:
                count = 2;
                two.setBackgroundColor(getActivity().getResources().getColor(R.color.dividers_light));
                break;
            case 3:
                count = 3;
                three.setBackgroundColor(getActivity().getResources().getColor(R.color.dividers_light));
                break;
            case 4:
                count = 4;
                four.setBackgroundColor(getActivity().getResources().getColor(R.color.dividers_light));
                break;
            case 5:
                count = 5;
                five.setBackgroundColor(getActivity().getResources().getColor(R.color.dividers_light));
                break;

        }

    }

    private boolean checkInputData()
    {

        // Checks run in a fixed order and only the first failure shows a toast; direction is
        // optional, but when typed it must also be a listed station.
        if(station.getText().toString().length() < 1){
            Toast.makeText(getActivity(), R.string.add_form_empty_station, Toast.LENGTH_SHORT).show();
        } else if (!containsStation(station.getText().toString())){
            Toast.makeText(getActivity(), R.string.add_form_station_not_from_list, Toast.LENGTH_SHORT).show();
        } else if(direction.getText().toString().length() > 0 && !containsStation(direction.getText().toString())){
            Toast.makeText(getActivity(), R.string.add_form_direction_not_from_list, Toast.LENGTH_SHORT).show();
        } else if(count == 0){
            Toast.makeText(getActivity(), R.string.add_form_no_count, Toast.LENGTH_SHORT).show();
        } else if(line.getText().toString().length() < 1){
            Toast.makeText(getActivity(), R.string.add_form_empty_line, Toast.LENGTH_SHORT).show();
        } else if(transportType == 0){
            Toast.makeText(getActivity(), R.string.add_form_no_type, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Exact, case-sensitive linear match against the loaded names, so a station typed in a
     * different case fails validation.
     */
    private boolean containsStation(String station){
        
        for(String s : stationsName){
            if(s.equals(station)){
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns the id of the first station with this exact name, so duplicate names resolve to the
     * earliest one; an unmatched name gives 0.
     */
    private int getStationId(String stationName){

        for(StationModel s : stations){
            if(s.getName().equals(stationName)){
                return s.getId();
            }
        }

        return 0;
    }


    /**
     * Sends RESULT_OK with an empty Intent to the target fragment and closes; whoever opens the
     * dialog must set a target fragment, as getTargetFragment is dereferenced here without a null
     * check.
     */
    private void sendResultBack()
    {
        Intent i = new Intent();
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
        this.dismiss();
    }

}
