/*
 * Keeps likes in the local SQLite "like" table as a queue: addLike inserts a row, getLikes reads
 * every row back as models, and removeLike deletes rows by their date string. All instances share
 * the database helper from FareBanditDbHelper.getDbConnection.
 */
package lorlarex.cz.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import lorlarex.cz.model.LikeModel;

public class LikeContract {

    public LikeContract(final Context context) {
        this.context = context;
        dbConnection = FareBanditDbHelper.getDbConnection(context);
    }

    /**
     * A single insert wrapped in a transaction that commits because it is marked successful before
     * it ends.
     */
    public void addLike(final LikeModel likeModel) {
        final SQLiteDatabase db = dbConnection.getWritableDatabase();
        db.beginTransaction();

        final ContentValues values = getLikeValues(likeModel);

        db.insert(LikeTable.TABLE_NAME, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns all rows; an empty table gives an empty list, never null.
     */
    public ArrayList<LikeModel> getLikes() {
        final ArrayList<LikeModel> likes = new ArrayList<LikeModel>();

        String selectQuery = "SELECT * FROM " + LikeTable.TABLE_NAME;

        SQLiteDatabase db = dbConnection.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst()) {
            do {
                likes.add(getLikeModelFromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();

        return likes;
    }

    /**
     * Removes every row whose date matches, so likes saved with the same date string go together.
     */
    public void removeLike(final String date) {
        String selection = LikeTable.COLUMN_NAME_DATE + "=?";

        SQLiteDatabase db = dbConnection.getWritableDatabase();

        db.delete(LikeTable.TABLE_NAME, selection, new String[]{String.valueOf(date)});
    }

    /**
     * Indexes follow the CREATE order: 0 _id, 1 postId, 2 userId, 3 date. The ids come back as
     * TEXT and are parsed, so a non-numeric value throws NumberFormatException.
     */
    private LikeModel getLikeModelFromCursor(Cursor cursor) {

        LikeModel likeModel =new LikeModel();
        likeModel.setPostId(Integer.parseInt(cursor.getString(1)));
        likeModel.setUserId(Integer.parseInt(cursor.getString(2)));
        likeModel.setDate(cursor.getString(3));

        return likeModel;
    }

    /**
     * _ID is omitted so SQLite assigns it on insert.
     */
    private ContentValues getLikeValues(final LikeModel likeModel) {
        final ContentValues values = new ContentValues();

        values.put(LikeTable.COLUMN_NAME_POST_ID, likeModel.getPostId());
        values.put(LikeTable.COLUMN_NAME_USER_ID, likeModel.getUserId());
        values.put(LikeTable.COLUMN_NAME_DATE, likeModel.getDate());

        return values;
    }

    public static abstract class LikeTable implements BaseColumns {
        public static final String TABLE_NAME = "like";
        public static final String COLUMN_NAME_POST_ID = "postId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_DATE = "date";
    }

    private Context context;
    private FareBanditDbHelper dbConnection;
}
