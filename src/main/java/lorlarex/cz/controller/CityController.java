/*
 * Keeps, as one process-wide instance, the city list fetched from the server, the city the user
 * picked and that city's stations. loadCities fills the city list through a Volley request.
 * setSelectedCity picks a city by list index and reads its stations from the local StationContract
 * table: if some exist it notifies at once, otherwise loadStations fetches them, stores them
 * locally and then notifies. The selected city and the hasStationLoaded flag are written to
 * SharedPreferences on each selection and read back in the constructor, so the choice survives
 * restarts. Results reach callers as CITIES_LOADED, STATIONS_LOADED or ERROR codes and through
 * registered OnCitySelectedCallback listeners.
 */
package lorlarex.cz.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorlarex.cz.R;
import lorlarex.cz.application.FareBanditApplication;
import lorlarex.cz.database.StationContract;
import lorlarex.cz.interfaces.OnCitySelectedCallback;
import lorlarex.cz.interfaces.OnLoadFinishCallback;
import lorlarex.cz.model.CityModel;
import lorlarex.cz.model.StationModel;
import lorlarex.cz.server.JsonUTF8Request;
import lorlarex.cz.server.Server;
import lorlarex.cz.utils.VolleyErrorHelper;
import lorlarex.cz.singleton.SecuritySingleton;

public class CityController implements Serializable {

    /**
     * Also passed as the request tag when requests are added to the application's queue.
     */
    public static final String TAG = "city_controller";

    //error notification
    public static final String ERROR = "city_controller_error";

    /**
     * Codes handed to OnLoadFinishCallback.loaded so one callback can tell which load finished.
     */
    public static final String CITIES_LOADED = "cities_loaded";
    public static final String STATIONS_LOADED = "stations_loaded";

    private static CityController instance = null;

    /**
     * Created lazily on the first call; the context given then is kept for the life of the
     * instance and contexts passed later are ignored.
     */
    public static CityController getInstance(final Context context) {
        if(instance == null) {
            instance = new CityController(context);
        }

        return instance;
    }

    private Context context;
    /**
     * Refilled in place (cleared, then added to), so a list obtained from getCities sees later
     * loads.
     */
    private ArrayList<CityModel> cities = new ArrayList<CityModel>();
    private ArrayList<OnCitySelectedCallback> listeners = new ArrayList<OnCitySelectedCallback>();
    private CityModel selectedCity;
    /**
     * Replaced by a fresh list from StationContract on each selection or station load.
     */
    private ArrayList<StationModel> stations;
    /**
     * True once the selected city's stations are stored locally; persisted together with the city.
     */
    private boolean hasStationLoaded;

    private CityController(final Context context) {
        this.context = context;

        selectedCity = new CityModel();
        stations = new ArrayList<StationModel>();

        loadSelectedCity();
    }

    /**
     * The context parameter shadows the field and is the one used for toasts in the callbacks.
     */
    public void loadCities(final Context context, final OnLoadFinishCallback listener) {
        final String URL = Server.GET_CITIES;

        JsonUTF8Request addReq = new JsonUTF8Request(com.android.volley.Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Gson gson = new Gson();
                        try {
                            // Expects a body of the form {"data":{"cities":[...]}}; a missing key
                            // throws JSONException before the list is cleared, so the previous
                            // cities stay.
                            JSONArray result = response.getJSONObject("data").getJSONArray("cities");

                            CityModel[] cityArray = gson.fromJson(result.toString(),
                                    CityModel[].class);

                            cities.clear();

                            for (CityModel c : cityArray) {
                                cities.add(c);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.sorry_something_went_wrong,
                                    Toast.LENGTH_LONG).show();
                        } finally {
                            if(listener != null)
                                listener.loaded(CITIES_LOADED);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DATA error", error.toString());
                Toast.makeText(context, VolleyErrorHelper.getMessage(error, context),
                        Toast.LENGTH_LONG).show();

                if(listener != null)
                    listener.loaded(ERROR);
            }
        });

        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<CityModel> getCities() {
        return this.cities;
    }

    public String getSelectedCityId() {
        return selectedCity.getId();
    }

    public CityModel getSelectedCity() {
        return selectedCity;
    }

    /**
     * The position indexes the list from loadCities, e.g. 2 picks the third city; an index past
     * the end throws. The cached branch calls listener without a null check, so callers must pass
     * one.
     */
    public void setSelectedCity(final int selectedCityPosition, final OnLoadFinishCallback listener) {
        selectedCity = cities.get(selectedCityPosition);
        final StationContract connection = new StationContract(context);
        stations = connection.getStations(selectedCity.getId());

        // No local stations for this city: the selection is saved with hasStationLoaded false, and
        // only the server response in loadStations sets it true.
        if(stations.size() == 0) {
            hasStationLoaded = false;
            saveSelectedCity();
            loadStations(listener);
        } else {
            hasStationLoaded = true;
            saveSelectedCity();

            // Registered listeners are told before the caller's own callback.
            for(OnCitySelectedCallback l: listeners) {
                if(l != null)
                    l.citySelected();
            }
            listener.loaded(STATIONS_LOADED);
        }
    }

    public String getSelectedCityNick() {
        return selectedCity.getNick();
    }

    public String getSelectedCityName() {
        return selectedCity.getName();
    }

    public void addChangedCityListener(final OnCitySelectedCallback listener) {
        listeners.add(listener);
    }

    public void removeChangedCityListener(final OnCitySelectedCallback listener) {
        listeners.remove(listener);
    }

    private void loadSelectedCity() {
        // Defaults (empty strings, zeros, false) apply on first run before any city was saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SecuritySingleton.PREF_NAME,
                Context.MODE_PRIVATE);

        selectedCity.setId(sharedPreferences.getString("selectedCityIdUpdate", ""));
        selectedCity.setName(sharedPreferences.getString("selectedCityName", ""));
        selectedCity.setNick(sharedPreferences.getString("selectedCityNick", ""));
        hasStationLoaded = sharedPreferences.getBoolean("hasStationLoaded", false);

        selectedCity.setTicket1Price(sharedPreferences.getFloat("ticket1_price", 0));
        selectedCity.setTicket2Price(sharedPreferences.getFloat("ticket2_price", 0));
        selectedCity.setTicket1Time(sharedPreferences.getInt("ticket1_time", 0));
        selectedCity.setTicket2Time(sharedPreferences.getInt("ticket2_time", 0));
        selectedCity.setFine(sharedPreferences.getInt("fine1", 0));
        selectedCity.setFine2(sharedPreferences.getInt("fine2", 0));
        selectedCity.setCurrency(sharedPreferences.getString("currency", ""));
        selectedCity.setMapSupport(sharedPreferences.getInt("map_support", 0));
    }

    /**
     * Keys must match those read in loadSelectedCity; commit writes synchronously.
     */
    private void saveSelectedCity() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SecuritySingleton.PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("selectedCityIdUpdate", selectedCity.getId());
        editor.putString("selectedCityName", selectedCity.getName());
        editor.putString("selectedCityNick", selectedCity.getNick());
        editor.putBoolean("hasStationLoaded", hasStationLoaded);

        editor.putFloat("ticket1_price", selectedCity.getTicket1Price());
        editor.putFloat("ticket2_price", selectedCity.getTicket2Price());
        editor.putInt("ticket1_time", selectedCity.getTicket1Time());
        editor.putInt("ticket2_time", selectedCity.getTicket2Time());
        editor.putInt("fine1", selectedCity.getFine());
        editor.putInt("fine2", selectedCity.getFine2());
        editor.putString("currency", selectedCity.getCurrency());
        editor.putInt("map_support", selectedCity.getMapSupport());

        editor.commit();
    }

    /**
     * Reads the local stations first so the response can be added to the same list; cityId is
     * captured to compare with the selection when the answer arrives.
     */
    public void loadStations(final OnLoadFinishCallback listener) {
        final StationContract connection = new StationContract(context);
        stations = connection.getStations(selectedCity.getId());
        final String cityId = selectedCity.getId();

        // The city id is appended to the query string without encoding.
        final String URL = Server.GET_STATION_LIST + "?cityId="+cityId;

        JsonUTF8Request addReq = new JsonUTF8Request(com.android.volley.Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.e("response", response.toString());
                        // a late answer for a city picked before the selected one leaves its stations alone
                        if (!cityId.equals(selectedCity.getId())) {
                            return;
                        }

                        Gson gson = new Gson();
                        try {
                            // Unlike the city list, the stations array sits at the top level of
                            // the response under "stations".
                            StationModel[] stationsArray = gson.fromJson(
                                    response.getJSONArray("stations").toString(),
                                    StationModel[].class);

                            // The list loaded at call time is emptied and refilled, then written
                            // to the local table so the next setSelectedCity for this city finds
                            // it and skips the network.
                            stations.clear();
                            for (StationModel s : stationsArray) {
                                stations.add(s);
                            }
                            connection.addStations(stations);

                            // Saved after the stations are stored, so the persisted flag only
                            // turns true once local data exists.
                            hasStationLoaded = true;
                            saveSelectedCity();

                            for(OnCitySelectedCallback l: listeners) {
                                if(l != null)
                                    l.citySelected();
                            }

                            if(listener != null)
                                listener.loaded(STATIONS_LOADED);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.sorry_something_went_wrong,
                                    Toast.LENGTH_LONG).show();

                            // On a parse error the flag and saved city stay as they were, with
                            // hasStationLoaded left false if setSelectedCity had just saved it so.
                            if(listener != null)
                                listener.loaded(ERROR);
                        }
                    }
                },  new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {

                Log.e("DATA error", error.toString());
                Toast.makeText(context, VolleyErrorHelper.getMessage(error, context),
                        Toast.LENGTH_LONG).show();

                if(listener != null)
                    listener.loaded(ERROR);
            }
        });

        FareBanditApplication.getInstance().addToRequestQueue(addReq, TAG);
    }

    public boolean isHasStationLoaded() {
        return hasStationLoaded;
    }
}
