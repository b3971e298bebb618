/*
 * Feeds posts into a sticky-header list. Each row shows an icon for the post type, a line label,
 * the station with its direction and count, a note, an HH:mm time, the user name, rank icons, and
 * comment, like and ban counters that hide at zero. Headers group rows by calendar day.
 * getHeaderId gives each day its own id, and getHeaderView shows the separator text of the post at
 * that position. Rows are recycled, so each optional widget is set to shown or hidden in both
 * branches to undo whatever the previous post left behind.
 */
package lorlarex.cz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import lorlarex.cz.R;
import lorlarex.cz.model.PostModel;
import lorlarex.cz.utils.RankCreator;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PostListAdapter extends BaseAdapter implements StickyListHeadersAdapter{
    private ArrayList<PostModel> posts;
    private int headerPosition =0;
    private Context context;

    private Calendar calendarTodayCal;
    /**
     * Reused across rows and reset with setTime for each post, only to read its hour and minute.
     */
    private Calendar actualDateCal;

    public PostListAdapter(ArrayList<PostModel> posts, Context context){
        this.posts = posts;
        this.context = context;

        calendarTodayCal = Calendar.getInstance();
        actualDateCal = Calendar.getInstance();
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_post_list, null);
        }

        PostModel post = posts.get(position);

        ImageView statusImage = (ImageView) convertView.findViewById(R.id.transportIcon);

        TextView stationLineTxt = (TextView)convertView.findViewById(R.id.stationLine);
        TextView stationTxt = (TextView)convertView.findViewById(R.id.stationTxt);
        TextView noteTxt = (TextView)convertView.findViewById(R.id.noteTxt);
        TextView timeTxt = (TextView)convertView.findViewById(R.id.timeTxt);
        TextView userNameTxt = (TextView)convertView.findViewById(R.id.userNameTxt);
        LinearLayout rankWrap = (LinearLayout) convertView.findViewById(R.id.rankWrap);
        ImageView commentCountIcon = (ImageView)convertView.findViewById(R.id.commentCountIcon);
        TextView commentCountTxt = (TextView)convertView.findViewById(R.id.commentCountTxt);
        ImageView thxCountIcon = (ImageView)convertView.findViewById(R.id.thxCountIcon);
        TextView thxCountTxt = (TextView)convertView.findViewById(R.id.thxCountTxt);
        TextView dayTxt = (TextView)convertView.findViewById(R.id.dayTxt);
        // The day label is hidden on every bind, and this method never makes it visible.
        dayTxt.setVisibility(View.GONE);

        ImageView banCountIcon = (ImageView)convertView.findViewById(R.id.banCountIcon);
        TextView banCountTxt = (TextView)convertView.findViewById(R.id.banCountTxt);


        // The line label shows only when the line is non-null and not empty, and it is
        // upper-cased, so "b" is shown as "B".
        if (post.getLine() != null &&post.getLine().length() >= 1) {
            stationLineTxt.setVisibility(View.VISIBLE);
            stationLineTxt.setText(post.getLine().toUpperCase());
        }
        else
        {
            stationLineTxt.setVisibility(View.GONE);
        }


        String station = post.getStation();
        // The direction is appended only when it is non-null, not empty, and not the literal text
        // "null" in any letter case. A positive count follows in parentheses. For example, station
        // "A", direction "B" and count 3 give "A → B (3)". With count 0 the result is "A → B".
        if (post.getDirection() != null && post.getDirection().length() > 0&& !post.getDirection().equalsIgnoreCase("null"))
            station += " \u2192 " + post.getDirection();

        if (post.getCount() > 0) {
            station += " (" + post.getCount() + ")";
        }
        stationTxt.setText(station);
        // Both colours are set explicitly because a recycled TextView keeps whatever colour the
        // previous post gave it.
        if (post.getCanceled())
            stationTxt.setTextColor(context.getResources().getColor(R.color.accent_green));
        else
            stationTxt.setTextColor(context.getResources().getColor(R.color.text_light));

        noteTxt.setText(post.getNote());

        Date date =  post.getDateFormat();
        actualDateCal.setTime(date);

        int hour = actualDateCal.get(Calendar.HOUR_OF_DAY);
        int minutes = actualDateCal.get(Calendar.MINUTE);

        String curTime = String.format("%02d:%02d", hour, minutes);
        timeTxt.setText(curTime);


        // The name is shown only when a user exists and has a non-empty name. Otherwise the view
        // is hidden rather than left blank.
        if (post.getUser() != null && post.getUser().getUserName().length() > 0) {
            userNameTxt.setVisibility(View.VISIBLE);
            userNameTxt.setText(post.getUser().getUserName());
        }
        else
        {
            userNameTxt.setVisibility(View.GONE);
        }
        // Clears any rank icons left over from the post this recycled row showed before.
        rankWrap.removeAllViews();
        if (post.getUser() != null)
        {
            RankCreator.fillRanks(rankWrap, post.getUser().getRank(), context);
        }

        // Each counter's icon and text are shown together only when the count is above zero. For
        // example, 0 comments hides both the comment icon and the comment number.
        if (post.getComments() > 0)
        {
            commentCountIcon.setVisibility(View.VISIBLE);
            commentCountTxt.setVisibility(View.VISIBLE);
            commentCountTxt.setText(post.getComments()+"");
        }
        else
        {
            commentCountIcon.setVisibility(View.GONE);
            commentCountTxt.setVisibility(View.GONE);
        }
        if (post.getLikes() > 0)
        {
            thxCountIcon.setVisibility(View.VISIBLE);
            thxCountTxt.setVisibility(View.VISIBLE);
            thxCountTxt.setText(post.getLikes()+"");
        }
        else
        {
            thxCountIcon.setVisibility(View.GONE);
            thxCountTxt.setVisibility(View.GONE);
        }

        // A ban counter needs a user. A post without a user hides it just like a count of zero.
        if (post.getUser() != null && post.getUser().getBanCount() > 0)
        {
            banCountIcon.setVisibility(View.VISIBLE);
            banCountTxt.setVisibility(View.VISIBLE);
            banCountTxt.setText(post.getUser().getBanCount()+"");
        }
        else
        {
            banCountIcon.setVisibility(View.GONE);
            banCountTxt.setVisibility(View.GONE);
        }



        // Types 0 to 3 map to the traffic, metro, tram and bus icons. Any other type sets no
        // image, so the view keeps the drawable from its previous binding.
        switch (post.getType())
        {
            case 0:
                statusImage.setImageResource(R.drawable.traffic_icon1);
                break;
            case 1:
                statusImage.setImageResource(R.drawable.metro_icon1);
                break;
            case 2:
                statusImage.setImageResource(R.drawable.tram_icon1);
                break;
            case 3:
                statusImage.setImageResource(R.drawable.bus_icon1);
                break;
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView holder;
        // The header is inflated against the parent without attaching it, so the parent's layout
        // params apply. The cast requires the root of header_post_list to be a TextView.
        if (convertView == null) {
            holder = (TextView)LayoutInflater.from(context).inflate(R.layout.header_post_list, parent, false);
        } else {
            holder = (TextView) convertView;
        }

        PostModel post = posts.get(position);
        holder.setText(post.getSeparatorText());


        return holder;
    }

    @Override
    public long getHeaderId(int position) {
        // Uses a fresh Calendar instead of the shared field. DAY_OF_YEAR is at most 366, so it
        // never reaches the thousands, and two different days can never get the same id. For
        // example, day 32 of a year gives an id ending in 032.
        PostModel post = posts.get(position);
        Calendar cal = Calendar.getInstance();
        cal.setTime(post.getDateFormat());
        // One id per calendar day: the year times 1000 plus the day of the year.
        return (cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR));
    }
}
