/*
 * Keeps update post records (post id, user id, type and date) in a SQLite table reached through
 * the shared FareBanditDbHelper. addUpdate inserts one record, getUpdatePosts returns every stored
 * record, and removeUpdatePost deletes records by their date text. getContentValues and
 * getPostFromCursor convert between UpdatePostModel and a row, so they must follow the column
 * names and positions in UpdatePostTable.
 */
package lorlarex.cz.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import lorlarex.cz.model.UpdatePostModel;

public class UpdatePostContract implements BaseColumns
{

    private FareBanditDbHelper dbConnection;
    private Context            context;

    public UpdatePostContract(Context context)
    {
        this.context = context;
        dbConnection = FareBanditDbHelper.getDbConnection(context);
    }

    /**
     * Column names used by getContentValues; getPostFromCursor instead relies on these columns
     * sitting at positions 1 to 4.
     */
    public abstract static class UpdatePostTable implements BaseColumns
    {

        public static final String TABLE_NAME       = "updatePost";
        public static final String COLUMN_NAME_POST_ID  = "postId";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_DATE = "date";
    }

    public void addUpdate(UpdatePostModel updatePostModel)
    {
        SQLiteDatabase db = dbConnection.getWritableDatabase();

        // The single insert is committed when endTransaction runs after setTransactionSuccessful.
        db.beginTransaction();

        ContentValues postValues = getContentValues(updatePostModel);
        db.insert(UpdatePostTable.TABLE_NAME, null, postValues);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public ArrayList<UpdatePostModel> getUpdatePosts()
    {

        ArrayList<UpdatePostModel> posts = new ArrayList<UpdatePostModel>();

        // No WHERE clause and no ORDER BY, so every row is returned in whatever order SQLite
        // yields.
        String selectQuery = "SELECT * FROM " + UpdatePostTable.TABLE_NAME;

        SQLiteDatabase db = dbConnection.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An empty table makes moveToFirst false and the method returns an empty list.
        if (cursor.moveToFirst())
        {
            do
            {
                UpdatePostModel post = getPostFromCursor(cursor);
                posts.add(post);
            } while (cursor.moveToNext());
        }

        cursor.close();
	
        return posts;
    }

    public void removeUpdatePost(String date)
    {

        // Matches the date text exactly, so every row sharing that date string is deleted, not
        // just one.
        String selection = UpdatePostTable.COLUMN_NAME_DATE + " = ?";

        SQLiteDatabase db = dbConnection.getWritableDatabase();

        db.delete(UpdatePostTable.TABLE_NAME, selection, new String[]{String.valueOf(date)});
    }

    private UpdatePostModel getPostFromCursor(Cursor cursor)
    {
	    UpdatePostModel updatePost = new UpdatePostModel();

        // Columns are read by position, skipping position 0; getString on an integer column yields
        // its decimal text, which parseInt turns back into an int and rejects with
        // NumberFormatException if it is not numeric.
        updatePost.setPostId(Integer.parseInt(cursor.getString(1)));
        updatePost.setUserId(Integer.parseInt(cursor.getString(2)));
        updatePost.setType(Integer.parseInt(cursor.getString(3)));
        updatePost.setDate(cursor.getString(4));

        return updatePost;
    }

    private ContentValues getContentValues(UpdatePostModel post)
    {
        ContentValues values = new ContentValues();
        values.put(UpdatePostTable.COLUMN_NAME_POST_ID, post.getPostId());
        values.put(UpdatePostTable.COLUMN_NAME_USER_ID, post.getUserId());
        values.put(UpdatePostTable.COLUMN_NAME_TYPE, post.getType());
        values.put(UpdatePostTable.COLUMN_NAME_DATE, post.getDate());

        return values;
    }

}
