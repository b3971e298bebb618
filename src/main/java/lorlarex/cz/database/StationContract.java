/*
 * Stores and reads station rows in a SQLite table, reaching the database through the helper
 * returned by FareBanditDbHelper.getDbConnection. addStations writes a whole list in one
 * transaction, getStations reads one city's rows back as StationModel objects, and
 * deleteCityStations removes a city's rows. getContentValues and getStation are the two mappings
 * between a model and a row, so both must match the column names and order in StationTable.
 */
package lorlarex.cz.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import lorlarex.cz.model.StationModel;

public class StationContract
{

    /**
     * Shared database helper; every method opens its database through it instead of holding a
     * database object.
     */
    private FareBanditDbHelper dbConnection;
    private Context           context;

    public StationContract(Context context)
    {
        this.context = context;
        dbConnection = FareBanditDbHelper.getDbConnection(context);
    }

    public abstract static class StationTable implements BaseColumns
    {

        public static final String TABLE_NAME          = "cityStations";
        public static final String COLUMN_NAME_ID      = "stationId";
        public static final String COLUMN_NAME_CITY_ID = "cityId";
        public static final String COLUMN_NAME_STATION_NAME = "stationName";
    }

    public void addStations(final ArrayList<StationModel> stations)
    {
        SQLiteDatabase db = dbConnection.getWritableDatabase();

        // All inserts share one transaction, so the batch is committed only when
        // setTransactionSuccessful is reached; otherwise endTransaction in the finally block rolls
        // the whole batch back.
        db.beginTransaction();
        try
        {
            // An empty list runs no inserts and commits an empty transaction.
            for (StationModel s : stations)
            {
                ContentValues stationValues = getContentValues(s);
                db.insert(StationTable.TABLE_NAME, null, stationValues);
            }
            db.setTransactionSuccessful();
        } catch (Error e)
        {
            return;
        } finally
        {
            db.endTransaction();
        }
    }

    public ArrayList<StationModel> getStations(String cityId)
    {

        ArrayList<StationModel> stations = new ArrayList<StationModel>();

        // The city id is bound as a LIKE pattern: with no % or _ in it, it matches the whole
        // value, ignoring case for ASCII letters.
        String selectQuery = "SELECT * FROM " + StationTable.TABLE_NAME + " WHERE " + StationTable.COLUMN_NAME_CITY_ID + " LIKE ?";

        SQLiteDatabase db = dbConnection.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{cityId});
        // moveToFirst is false when no row matches, so an unknown city gives an empty list, not
        // null.
        if (cursor.moveToFirst())
        {
            do
            {
                StationModel station = getStation(cursor);
                stations.add(station);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return stations;
    }

    public void deleteCityStations(String cityId)
    {

        // Uses exact equality, unlike the LIKE match in getStations; String.valueOf turns a null
        // id into the text "null".
        String selection = StationTable.COLUMN_NAME_CITY_ID + " = ?";

        SQLiteDatabase db = dbConnection.getWritableDatabase();

        db.delete(StationTable.TABLE_NAME, selection, new String[]{String.valueOf(cityId)});
    }

    private StationModel getStation(Cursor cursor)
    {
        StationModel station = new StationModel();
        // Reads by column position from SELECT *, skipping position 0, so it depends on the
        // table's column order; parseInt throws NumberFormatException if the stored id is not
        // numeric text.
        station.setId(Integer.parseInt(cursor.getString(1)));
        station.setCityId(cursor.getString(2));
        station.setName(cursor.getString(3));
	
        return station;
    }

    private ContentValues getContentValues(StationModel station)
    {
        ContentValues values = new ContentValues();
        values.put(StationTable.COLUMN_NAME_ID, station.getId());
        values.put(StationTable.COLUMN_NAME_CITY_ID, station.getCityId());
        values.put(StationTable.COLUMN_NAME_STATION_NAME, station.getName());

        return values;
    }


}
