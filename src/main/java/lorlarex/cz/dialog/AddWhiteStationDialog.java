/*
 * Lets the user mark a station as safe for a given line and transport type, then sends that report
 * to the server. The station field only accepts names from the selected city's station list, which
 * is read from the local StationContract. If stations are not loaded yet, the dialog asks
 * CityController to load them and rebuilds the dropdown when loaded() is called back. Pressing OK
 * validates the input and queues a GET request on the application's Volley queue. On success the
 * target fragment receives RESULT_OK. On a no-internet or generic error the report is saved
 * locally as a PostModel instead, so the caller must create the dialog through newInstance and set
 * a target fragment.
 */
package lorlarex.cz.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import lorlarex.cz.R;
import lorlarex.cz.adapter.StationAutoCompleteAdapter;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.controller.CityController;
import lorlarex.cz.database.PostContract;
import lorlarex.cz.database.StationContract;
import lorlarex.cz.interfaces.OnLoadFinishCallback;
import lorlarex.cz.model.PostModel;
import lorlarex.cz.model.StationModel;
import lorlarex.cz.model.UserModel;
import lorlarex.cz.server.JsonUTF8Request;
import lorlarex.cz.server.Server;
import lorlarex.cz.utils.VolleyErrorHelper;

public class AddWhiteStationDialog extends DialogFragment implements OnLoadFinishCallback {

    private Button okBtn, cancelBtn;
    private EditText line;
    private AutoCompleteTextView station;

    private View transportNone, transportMetro, transportTram, transportBus, loadingLayout;

    /**
     * Selected transport: 0 means none, and selectTransportType sets 1 for metro, 2 for tram or 3
     * for bus. checkInputData rejects 0; otherwise the value goes out as the type query parameter
     * and into the offline PostModel.
     */
    private int transportType;
    /**
     * StationModel list for the selected city, refilled by setAutoCompleteAdapters; getStationId
     * looks names up in it.
     */
    private ArrayList<StationModel> stations;

    private String stationPrefill = "";

	/**
	 * Names taken from stations in the same order; they back both the dropdown and the
	 * containsStation check.
	 */
	private ArrayList<String> stationsName = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transportType = 0;
        // Reads the argument bundle set by newInstance, so building the dialog any other way
        // leaves no arguments to read.
        stationPrefill = getArguments().getString("station");
    }

    /**
     * Create a new instance of DialogFragment. This instance must be created via AddWhiteStationDialog.newInstance();
     * @return AddWhiteStationDialog with custom argument of station name.
     */
    public static AddWhiteStationDialog newInstance(String station) {
        AddWhiteStationDialog f = new AddWhiteStationDialog();

        Bundle args = new Bundle();
        args.putString("station", station);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_white_post,null);

        transportNone = view.findViewById(R.id.transportNone);
        transportMetro = view.findViewById(R.id.transportMetro);
        transportTram = view.findViewById(R.id.transportTram);
        transportBus = view.findViewById(R.id.transportBus);

        line = (EditText)view.findViewById(R.id.linkNumberTxt);
        station = (AutoCompleteTextView)view.findViewById(R.id.stationTxt);

        okBtn = (Button)view.findViewById(R.id.okBtn);
        cancelBtn = (Button)view.findViewById(R.id.cancelBtn);

        loadingLayout = view.findViewById(R.id.progressLayout);
        // Stays hidden until either the station list is being loaded or a report request is
        // running.
        loadingLayout.setVisibility(View.GONE);


        // set adapters
        setAutoCompleteAdapters();

        // click listeners
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddWhiteStationDialog.this.dismiss();
            }
        });

        if(stationPrefill != "") {
            station.setText(stationPrefill);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Nothing is sent unless station, line and transport type all pass validation.
                if(checkInputData()) {

                    // Disabling OK keeps a second tap from queuing a duplicate request while this
                    // one is running.
                    okBtn.setClickable(false);
                    loadingLayout.setVisibility(View.VISIBLE);

                    // Declared final so the error listener can reuse the same user and city in the
                    // offline copy.
                    final UserModel user = ((FareBanditApplication) getActivity().getApplication()).getSecuritySingleton().getUser();
                    final String cityId = CityController.getInstance(getActivity()).getSelectedCityId();
                    // Only the free-text line is URI-encoded. The station is sent as its id: if
                    // the name maps to id 42 and metro is chosen, the query carries stationId=42
                    // and type=1.
                    String URL = Server.TAKE_STATION + "?userId=" + user.getId() + "&stationId=" + getStationId(station.getText().toString()) + "&cityId=" + cityId + "&type=" + transportType + "&line=" + Uri.encode(line.getText().toString());
                    JsonUTF8Request addReq = new JsonUTF8Request(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Server-side failures arrive as a normal response carrying an "error"
                            // object with a "msg" field.
                            if(response.has("error")) {
                                try {

                                    JSONObject errorObj = response.getJSONObject("error");

                                    // For this message the error object also carries speed,
                                    // time_diff and distance. They fill the string resource in the
                                    // order distance, time difference, speed, and the toast is
                                    // queued five times before the dialog closes.
                                    if(errorObj.getString("msg").equalsIgnoreCase("YOUR_TOO_FAST")) {

                                        String speed = errorObj.getString("speed");
                                        String timeDiff = errorObj.getString("time_diff");
                                        String distance = errorObj.getString("distance");

                                        for(int i = 0; i < 5; i++) {
                                            Toast.makeText(getActivity(), getString(R.string.white_post_too_fast,distance,timeDiff,speed),Toast.LENGTH_SHORT).show();
                                        }

                                        AddWhiteStationDialog.this.dismiss();
                                        return;
                                    }
                                    // Any other server message is shown to the user as received.
                                    Toast.makeText(getActivity(), errorObj.getString("msg"), Toast.LENGTH_LONG).show();

                                } catch (JSONException e) {
                                    // A malformed error object is only logged; the dialog still
                                    // hides progress and closes below.
                                    e.printStackTrace();
                                }
                                loadingLayout.setVisibility(View.GONE);
                                AddWhiteStationDialog.this.dismiss();
                                return;
                            }

                            // Success path: confirm to the user, restore the UI, notify the target
                            // fragment, then close.
                            Toast.makeText(getActivity(),getString(R.string.station_marked_safe),Toast.LENGTH_SHORT).show();
                            okBtn.setClickable(true);
                            loadingLayout.setVisibility(View.GONE);
                            sendResultBack();

                            AddWhiteStationDialog.this.dismiss();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("DATA error", error.toString());

                            // VolleyErrorHelper turns the error into a user-facing string.
                            // Comparing it with the no_internet and generic_error resources
                            // decides whether the report is kept offline.
                            String errorMessage = VolleyErrorHelper.getMessage(error,getActivity());
                            if(errorMessage.equalsIgnoreCase(getActivity().getResources().getString(R.string.no_internet)) || errorMessage.equalsIgnoreCase(getActivity().getResources().getString(R.string.generic_error))) {


                                // Offline copy built from the same values as the request, flagged
                                // safe, with the same user and city.
                                PostModel post = new PostModel();
                                post.setStationId(getStationId(station.getText().toString()));
                                post.setLine(line.getText().toString());
                                post.setType(transportType);
                                post.setSafe(true);
                                post.setUser(user);
                                post.setCityId(cityId);

                                Calendar cal = Calendar.getInstance();
                                // Timestamp in local time with pattern yyyy-MM-dd HH:mm:ss, stored
                                // as text on the post.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                post.setDate(df.format(cal.getTime()));

                                PostContract db = new PostContract(getActivity());
                                db.addPost(post);

                                Toast.makeText(getActivity(), R.string.saved_to_the_db, Toast.LENGTH_LONG).show();
                                okBtn.setClickable(true);
                            } else {
                                // Any other error is only shown to the user, nothing is saved, and
                                // the dialog closes.
                                Toast.makeText(getActivity(),errorMessage,Toast.LENGTH_LONG).show();
                            }
                            loadingLayout.setVisibility(View.GONE);
                            AddWhiteStationDialog.this.dismiss();
                        }
                    });

                    // Queued under the tag "add_white_station"; the response or error listener
                    // above runs when it completes.
                    FareBanditApplication.getInstance().addToRequestQueue(addReq,"add_white_station");
                }

            }
        });

        // set click listener for buttons
        transportMetro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTransportType(1);
            }
        });
        transportTram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTransportType(2);
            }
        });
        transportBus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTransportType(3);
            }
        });

        // When CityController reports no stations loaded, the overlay is shown and loading starts
        // with this dialog as the callback, which ends in loaded().
        if(!CityController.getInstance(getActivity()).isHasStationLoaded()) {
            loadingLayout.setVisibility(View.VISIBLE);
            CityController.getInstance(getActivity()).loadStations(this);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void loaded(String tag) {
        // Only the STATIONS_LOADED tag rebuilds the dropdown, but any callback hides the overlay.
        if(tag == CityController.STATIONS_LOADED) {
            setAutoCompleteAdapters();
        }

        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Resets all three buttons to the primary colour and the type to 0, then highlights only the
     * chosen one. For example, type 2 highlights tram and stores 2, while a value outside 1 to 3
     * leaves nothing selected.
     */
    private void selectTransportType(int type) {
        transportMetro.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));
        transportTram.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));
        transportBus.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));
        transportType = 0;
        switch (type) {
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
            default:
                break;
        }
    }

    /**
     * Builds a fresh adapter from the database on each call; stationsName is cleared first so a
     * reload does not duplicate names.
     */
    private void setAutoCompleteAdapters() {
        StationContract stationContract = new StationContract(getActivity());
        stations = stationContract.getStations(CityController.getInstance(getActivity()).getSelectedCityId());
        stationsName.clear();
        for(StationModel s : stations) {
			stationsName.add(s.getName());
        }

		StationAutoCompleteAdapter adapter = new StationAutoCompleteAdapter(getActivity(),android.R.layout.simple_dropdown_item_1line,stationsName);
        station.setAdapter(adapter);
    }

    /**
     * Checks run in a fixed order and only the first failure is shown. With both station and line
     * empty, the user sees only the empty-station message.
     */
    private boolean checkInputData() {
        boolean result = false;

        if (station.getText().toString().length() < 1) {
            Toast.makeText(getActivity(), R.string.add_form_empty_station, Toast.LENGTH_SHORT).show();
        }
        else if(!containsStation(station.getText().toString())) {
            Toast.makeText(getActivity(), R.string.add_form_station_not_from_list, Toast.LENGTH_SHORT).show();
        } else if (line.getText().toString().length() < 1) {
            Toast.makeText(getActivity(), R.string.add_form_empty_line, Toast.LENGTH_SHORT).show();
        } else if(transportType == 0) {
            Toast.makeText(getActivity(), R.string.add_form_no_type, Toast.LENGTH_SHORT).show();
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Exact, case-sensitive match, so the typed text must equal a listed name character for
     * character.
     */
    private boolean containsStation(String station) {
        boolean result = false;

        for (String s : stationsName) {
            if(s.equals(station)) {
                result = true;
                break;
            }
        }

        return  result;
    }

    /**
     * Returns the id of the first station whose name matches exactly, or 0 if none match.
     * checkInputData has already required a listed name before this is used.
     */
    private int getStationId(String stationName) {
        int result = 0;

        for (StationModel s : stations) {
            if (s.getName().equals(stationName)) {
                result = s.getId();
                break;
            }
        }

        return result;
    }

    /**
     * Calls the target fragment's onActivityResult directly with RESULT_OK and an empty intent,
     * then closes, so a target fragment must have been set.
     */
    private void sendResultBack() {
        // Report success to the target fragment
        Intent i = new Intent();
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
        this.dismiss();
    }
}
