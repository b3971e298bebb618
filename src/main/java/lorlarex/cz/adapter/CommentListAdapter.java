/*
 * Binds a list of comment models to list rows through BaseAdapter. getView inflates
 * row_comment_list only when no recycled view is passed in, then fills in the user name, the
 * comment text, the rank icons and an HH:mm time. The rows share one Calendar, created in the
 * constructor, to pull the hour and minute out of each comment's date.
 */
package lorlarex.cz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import lorlarex.cz.R;
import lorlarex.cz.model.CommentModel;
import lorlarex.cz.utils.RankCreator;

public class CommentListAdapter extends BaseAdapter{
    private ArrayList<CommentModel> comments;
    private Context context;


    /**
     * This one instance is reused by every getView call and reset with setTime for each row, so
     * its value belongs only to the row currently being bound.
     */
    private Calendar actualDateCal;


    public CommentListAdapter(Context context, ArrayList<CommentModel> comments){
        this.context = context;
        this.comments = comments;

        this.actualDateCal = Calendar.getInstance();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids do not tell comments apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_comment_list, null);
        }

        CommentModel comment = comments.get(position);

        TextView userNameTxt = (TextView)convertView.findViewById(R.id.userNameTxt);
        TextView commentTxt = (TextView)convertView.findViewById(R.id.noteTxt);
        TextView dateTxt = (TextView)convertView.findViewById(R.id.dateTxt);

        LinearLayout rankWrap = (LinearLayout) convertView.findViewById(R.id.rankWrap);
        // A recycled row still holds the rank views of the comment it showed before, so they are
        // cleared before the new ranks are filled in. Without this, the icons would pile up.
        rankWrap.removeAllViews();

        if (comment.getUser() != null)
        {
            RankCreator.fillRanks(rankWrap, comment.getUser().getRank(), context);
        }

        userNameTxt.setText(comment.getUser() != null ? comment.getUser().getUserName() : "");
        commentTxt.setText(comment.getComment());

        Date date = comment.getDateFormat();
        actualDateCal.setTime(date);

        int hour = actualDateCal.get(Calendar.HOUR_OF_DAY);
        int minutes = actualDateCal.get(Calendar.MINUTE);

        // For example, 9:05 becomes "09:05". Only the time of day is shown, never the date.
        String curTime = String.format("%02d:%02d", hour, minutes);
        dateTxt.setText(curTime);

        return convertView;
    }
}
