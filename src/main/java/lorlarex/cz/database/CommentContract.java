/*
 * Keeps comments in the local SQLite "comment" table as a queue: addComment inserts a row,
 * getComments reads every row back as models, and removeComment deletes rows by their date string.
 * All instances share the database helper from FareBanditDbHelper.getDbConnection.
 */
package lorlarex.cz.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import lorlarex.cz.model.CommentModel;
import lorlarex.cz.model.UserModel;

public class CommentContract {

    public CommentContract(final Context context) {
        this.context = context;
        dbConnection = FareBanditDbHelper.getDbConnection(context);
    }

    /**
     * A single insert wrapped in a transaction; setTransactionSuccessful before endTransaction
     * makes it commit.
     */
    public void addComment(final CommentModel comment) {
        final SQLiteDatabase db = dbConnection.getWritableDatabase();
        db.beginTransaction();

        final ContentValues values = getContentValues(comment);

        db.insert(CommentTable.TABLE_NAME, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns all rows in table order; an empty table gives an empty list, never null.
     */
    public ArrayList<CommentModel> getComments() {
        final ArrayList<CommentModel> comments = new ArrayList<CommentModel>();

        String selectQuery = "SELECT * FROM " + CommentTable.TABLE_NAME;

        SQLiteDatabase db = dbConnection.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst()) {
            do {
                comments.add(getCommentFromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();

        return comments;
    }

    /**
     * Deletes every row whose date equals the argument, so two comments saved with the same date
     * string are removed together.
     */
    public void removeComment(final String date) {
        String selection = CommentTable.COLUMN_NAME_DATE + "=?";

        SQLiteDatabase db = dbConnection.getWritableDatabase();

        db.delete(CommentTable.TABLE_NAME, selection, new String[]{String.valueOf(date)});
    }

    /**
     * Column indexes follow the CREATE order in FareBanditDbHelper: 0 _id, 1 postId, 2 userId, 3
     * comment, 4 date. Ids are stored as TEXT and parsed back, so a non-numeric value throws
     * NumberFormatException.
     */
    private CommentModel getCommentFromCursor(Cursor cursor) {

        CommentModel comment = new CommentModel();
        comment.setPostId(Integer.parseInt(cursor.getString(1)));

        UserModel user = new UserModel();
        user.setId(Integer.parseInt(cursor.getString(2)));
        comment.setUser(user);
        comment.setComment(cursor.getString(3));
        comment.setDate(cursor.getString(4));

        return comment;
    }

    /**
     * _ID is left out; as an INTEGER PRIMARY KEY SQLite assigns it on insert.
     */
    private ContentValues getContentValues(final CommentModel comment) {
        final ContentValues values = new ContentValues();

        values.put(CommentTable.COLUMN_NAME_POST_ID, comment.getPostId());
        values.put(CommentTable.COLUMN_NAME_USER_ID, comment.getUser().getId());
        values.put(CommentTable.COLUMN_NAME_COMMENT, comment.getComment());
        values.put(CommentTable.COLUMN_NAME_DATE, comment.getDate());

        return values;
    }

    public static abstract class CommentTable implements BaseColumns {
        public static final String TABLE_NAME = "comment";
        public static final String COLUMN_NAME_POST_ID = "postId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_COMMENT = "comment";
        public static final String COLUMN_NAME_DATE = "date";
    }

    private Context context;
    private FareBanditDbHelper dbConnection;
}
