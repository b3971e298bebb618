/*
 * Defines the schema of five local tables and holds the one SQLiteOpenHelper instance the contract
 * classes share. onCreate creates every table. Any version change, up or down, drops all five and
 * recreates them, so queued posts, updates, comments, likes and cached stations are lost. Every
 * column except _id is TEXT, so numbers are written as text and the contract classes parse them
 * back.
 */
package lorlarex.cz.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lorlarex.cz.database.CommentContract.CommentTable;
import lorlarex.cz.database.LikeContract.LikeTable;
import lorlarex.cz.database.PostContract.PostTable;

public class FareBanditDbHelper extends SQLiteOpenHelper {
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * Shared helper instance; also set in the constructor, so constructing the helper directly
     * replaces it.
     */
    private static FareBanditDbHelper mDbConnection = null;

    /**
     * Stations cached per city, filled by StationContract; the table and column names are literals
     * here rather than contract constants.
     */
    private static final String CREATE_STATION_TABLE = "CREATE TABLE cityStations ("
            + "_id INTEGER PRIMARY KEY,"
            + "stationId" + TEXT_TYPE + COMMA_SEP
            + "cityId" + TEXT_TYPE + COMMA_SEP
            + "stationName" + TEXT_TYPE + " )";

    private static final String DELETE_STATION_TABLE = "DROP TABLE IF EXISTS cityStations";

    /**
     * The column order here fixes the cursor indexes PostContract uses when reading rows.
     */
    private static final String CREATE_POST_TABLE = "CREATE TABLE " + PostTable.TABLE_NAME + " ("
            + PostTable._ID + " INTEGER PRIMARY KEY,"
            + PostTable.COLUMN_NAME_LINE + TEXT_TYPE + COMMA_SEP
            + PostTable.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP
            + PostTable.COLUMN_NAME_DATE + TEXT_TYPE + COMMA_SEP
            + PostTable.COLUMN_NAME_COUNT + TEXT_TYPE + COMMA_SEP
            + PostTable.COLUMN_NAME_NOTE + TEXT_TYPE + COMMA_SEP
            + PostTable.COLUMN_NAME_STATIONID + TEXT_TYPE + COMMA_SEP
            + PostTable.COLUMN_NAME_CITY_ID + TEXT_TYPE + COMMA_SEP
            + PostTable.COLUMN_NAME_USER_ID + TEXT_TYPE + COMMA_SEP
            + PostTable.COLUMN_NAME_DIRECTIONID + TEXT_TYPE + COMMA_SEP
            + PostTable.COLUMN_NAME_IS_SAFE + TEXT_TYPE + " )";

    /**
     * Post updates waiting to be sent; names are literals, matching what UpdatePostContract must
     * use.
     */
    private static final String CREATE_UPDATE_POST_TABLE = "CREATE TABLE updatePost ("
            + "_id INTEGER PRIMARY KEY,"
            + "postId" + TEXT_TYPE + COMMA_SEP
            + "userId" + TEXT_TYPE + COMMA_SEP
            + "type" + TEXT_TYPE + COMMA_SEP
            + "date" + TEXT_TYPE + " )";

    /**
     * Column order gives CommentContract its cursor indexes 1 to 4.
     */
    private static final String CREATE_COMMENT_TABLE = "CREATE TABLE " + CommentTable.TABLE_NAME + " ("
            + CommentTable._ID + " INTEGER PRIMARY KEY,"
            + CommentTable.COLUMN_NAME_POST_ID + TEXT_TYPE + COMMA_SEP
            + CommentTable.COLUMN_NAME_USER_ID + TEXT_TYPE + COMMA_SEP
            + CommentTable.COLUMN_NAME_COMMENT + TEXT_TYPE + COMMA_SEP
            + CommentTable.COLUMN_NAME_DATE + TEXT_TYPE + " )";

    /**
     * Column order gives LikeContract its cursor indexes 1 to 3.
     */
    private static final String CREATE_LIKE_TABLE = "CREATE TABLE " + LikeTable.TABLE_NAME + " ("
            + LikeTable._ID + " INTEGER PRIMARY KEY,"
            + LikeTable.COLUMN_NAME_POST_ID + TEXT_TYPE + COMMA_SEP
            + LikeTable.COLUMN_NAME_USER_ID + TEXT_TYPE + COMMA_SEP
            + LikeTable.COLUMN_NAME_DATE + TEXT_TYPE + " )";

    private static final String DELETE_POST_TABLE = "DROP TABLE IF EXISTS " + PostTable.TABLE_NAME;

    private static final String DELETE_UPDATE_POST_TABLE = "DROP TABLE IF EXISTS updatePost";

    private static final String DELETE_COMMENT_TABLE = "DROP TABLE IF EXISTS " + CommentTable.TABLE_NAME;

    private static final String DELETE_LIKE_TABLE = "DROP TABLE IF EXISTS " + LikeTable.TABLE_NAME;

    /**
     * Returns the existing helper whatever context is passed; only the first call's context is
     * used.
     */
    public static FareBanditDbHelper getDbConnection(final Context context) {
        if (mDbConnection == null) {
            mDbConnection = new FareBanditDbHelper(context);
        }
        return mDbConnection;
    }

    /**
     * Raising or lowering this number makes the next open run onUpgrade or onDowngrade, which
     * wipes all tables.
     */
    public static final int DATABASE_VERSION = 7;
    public static final String DATABASE_NAME = "Fare2Bandit.db";

    public FareBanditDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mDbConnection = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATION_TABLE);
        db.execSQL(CREATE_POST_TABLE);
        db.execSQL(CREATE_UPDATE_POST_TABLE);
        db.execSQL(CREATE_COMMENT_TABLE);
        db.execSQL(CREATE_LIKE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DELETE_STATION_TABLE);
        db.execSQL(DELETE_POST_TABLE);
        db.execSQL(DELETE_UPDATE_POST_TABLE);
        db.execSQL(DELETE_COMMENT_TABLE);
        db.execSQL(DELETE_LIKE_TABLE);

        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
