/*
 * Keeps posts in the local SQLite "post" table as a queue: addPost inserts a row, getPosts reads
 * every row back as models, and removePost deletes rows by their date string. Models are turned
 * into column values on the way in and parsed back by column position on the way out. All
 * instances share the database helper from FareBanditDbHelper.getDbConnection.
 */
package lorlarex.cz.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import lorlarex.cz.model.PostModel;
import lorlarex.cz.model.UserModel;

public class PostContract {
    public PostContract(final Context context) {
        this.context = context;
        dbConnection = FareBanditDbHelper.getDbConnection(context);
    }

    /**
     * A single insert in a transaction that commits because it is marked successful before it
     * ends.
     */
    public void addPost(final PostModel post) {
        final SQLiteDatabase db = dbConnection.getWritableDatabase();
        db.beginTransaction();

        final ContentValues values = getContentValues(post);

        db.insert(PostTable.TABLE_NAME, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns all rows in table order; an empty table gives an empty list, which the network
     * receiver reads as nothing queued.
     */
    public ArrayList<PostModel> getPosts() {
        final ArrayList<PostModel> posts = new ArrayList<PostModel>();

        String selectQuery = "SELECT * FROM " + PostTable.TABLE_NAME;

        SQLiteDatabase db = dbConnection.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst()) {
            do {
                posts.add(getPostFromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();

        return posts;
    }

    /**
     * Deletes every row whose date equals the argument, so posts saved with the same date string
     * are removed together.
     */
    public void removePost(final String date) {
        String selection = PostTable.COLUMN_NAME_DATE + "=?";

        SQLiteDatabase db = dbConnection.getWritableDatabase();

        db.delete(PostTable.TABLE_NAME, selection, new String[]{String.valueOf(date)});
    }

    /**
     * Indexes follow the CREATE order: 0 _id, 1 line, 2 type, 3 date, 4 count, 5 note, 6
     * stationId, 7 cityId, 8 userId, 9 directionId, 10 isSafe. Numeric fields are stored as TEXT
     * and parsed, so a NULL or non-numeric value there throws NumberFormatException.
     */
    private PostModel getPostFromCursor(Cursor cursor) {

        PostModel post = new PostModel();
        post.setLine(cursor.getString(1));
        post.setType(Integer.parseInt(cursor.getString(2)));
        post.setDate(cursor.getString(3));
        post.setCount(Integer.parseInt(cursor.getString(4)));
        post.setNote(cursor.getString(5));
        post.setStationId(Integer.parseInt(cursor.getString(6)));
        post.setCityId(cursor.getString(7));
        UserModel user = new UserModel();
        user.setId(Integer.parseInt(cursor.getString(8)));
        post.setUser(user);
        post.setDirectionId(Integer.parseInt(cursor.getString(9)));
        // isSafe is written as 1 or 0, so "1" reads back as true and "0" as false.
        post.setSafe(Byte.parseByte(cursor.getString(10)) != 0);

        return post;
    }

    /**
     * _ID is omitted so SQLite assigns it; the user is flattened to its id, and reading back
     * rebuilds a UserModel holding only that id.
     */
    private ContentValues getContentValues(final PostModel post) {
        final ContentValues values = new ContentValues();

        values.put(PostTable.COLUMN_NAME_LINE, post.getLine());
        values.put(PostTable.COLUMN_NAME_TYPE, post.getType());
        values.put(PostTable.COLUMN_NAME_DATE, post.getDate());
        values.put(PostTable.COLUMN_NAME_COUNT, post.getCount());
        values.put(PostTable.COLUMN_NAME_NOTE, post.getNote());
        values.put(PostTable.COLUMN_NAME_STATIONID, post.getStationId());
        values.put(PostTable.COLUMN_NAME_CITY_ID, post.getCityId());
        values.put(PostTable.COLUMN_NAME_USER_ID, post.getUser().getId());
        values.put(PostTable.COLUMN_NAME_DIRECTIONID, post.getDirectionId());
        // The boolean is stored as 1 or 0 for getPostFromCursor to parse back.
        values.put(PostTable.COLUMN_NAME_IS_SAFE, post.isSafe() ? 1 : 0);

        return values;
    }

    public static abstract class PostTable implements BaseColumns {
        public static final String TABLE_NAME = "post";
        public static final String COLUMN_NAME_LINE = "line";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_COUNT = "count";
        public static final String COLUMN_NAME_NOTE = "note";
        public static final String COLUMN_NAME_STATIONID = "stationId";
        public static final String COLUMN_NAME_CITY_ID = "cityId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_DIRECTIONID = "directionId";
        public static final String COLUMN_NAME_IS_SAFE = "isSafe";
    }

    private Context context;
    private FareBanditDbHelper dbConnection;
}
