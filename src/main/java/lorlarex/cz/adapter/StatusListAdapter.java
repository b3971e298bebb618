/*
 * Binds change records to rows of row_status_list, each with a status or vehicle icon, an optional
 * line label, the user name, a ban counter, rank icons and a timestamp. The icon depends on the
 * type: a positive type shows the update icon and any other shows the cancel icon, except that
 * type -5 swaps in a vehicle icon chosen by typeVehicle. The timestamp is HH:mm when the change
 * falls on the same day as calendarTodayCal; otherwise the day and month come first. Both
 * calendars are created once in the constructor and shared by every row.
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

import lorlarex.cz.R;
import lorlarex.cz.model.ChangeModel;
import lorlarex.cz.utils.DateHelper;
import lorlarex.cz.utils.RankCreator;

public class StatusListAdapter extends BaseAdapter{
    private ArrayList<ChangeModel> changes;
    private Context context;

    /**
     * Set once in the constructor and never updated in this class, so "today" means the day the
     * adapter was built.
     */
    private Calendar calendarTodayCal;
    private Calendar actualDateCal;

    public StatusListAdapter(Context context, ArrayList<ChangeModel> changes){
        this.context = context;
        this.changes = changes;

        calendarTodayCal = Calendar.getInstance();
        actualDateCal = Calendar.getInstance();
    }

    @Override
    public int getCount() {
        return changes.size();
    }

    @Override
    public Object getItem(int position) {
        return changes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_status_list, null);
        }

        ChangeModel change = changes.get(position);

        ImageView statusImage = (ImageView) convertView.findViewById(R.id.statusIcon);
        TextView userNameTxt = (TextView)convertView.findViewById(R.id.userNameTxt);
        TextView date = (TextView)convertView.findViewById(R.id.dateTxt);
        ImageView banCountIcon = (ImageView)convertView.findViewById(R.id.banCountIcon);
        TextView banCountTxt = (TextView)convertView.findViewById(R.id.banCountTxt);
        TextView stationLine = (TextView)convertView.findViewById(R.id.stationLine);
        // A type above zero shows the update icon, while zero and negative types show the cancel
        // icon.
        if (change.getType() > 0)
            statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.update_icon));
        else
            statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.cancel_icon));

        // Type -5 overrides the status icon with a vehicle icon. A typeVehicle of 1 to 3 selects
        // metro, tram or bus, and any other value falls back to the metro icon set just above.
        if (change.getType() == -5)
        {
            int vehicleImage = R.drawable.metro_icon1;
            switch (change.typeVehicle)
            {
                case 1:
                    vehicleImage = R.drawable.metro_icon1;
                    break;
                case 2:
                    vehicleImage = R.drawable.tram_icon1;
                    break;
                case 3:
                    vehicleImage = R.drawable.bus_icon1;
                    break;
            }
            statusImage.setImageDrawable(context.getResources().getDrawable(vehicleImage));
        }

        // The line must be non-null because equals is called on it. An empty string hides the
        // label, and any other value is shown as it is.
        if (change.line.equals(""))
            stationLine.setVisibility(View.GONE);
        else
        {
            stationLine.setVisibility(View.VISIBLE);
            stationLine.setText(change.line);
        }

        userNameTxt.setText(change.getUser() != null ? change.getUser().getUserName() : "");

        // The ban counter is shown only for a user with a positive ban count, and it is hidden
        // otherwise so that a recycled row does not keep an old count.
        if (change.getUser() != null && change.getUser().getBanCount() > 0)
        {
            banCountIcon.setVisibility(View.VISIBLE);
            banCountTxt.setVisibility(View.VISIBLE);
            banCountTxt.setText(change.getUser().getBanCount()+"");
        }
        else
        {
            banCountIcon.setVisibility(View.GONE);
            banCountTxt.setVisibility(View.GONE);
        }

        // The result decides only the timestamp format below. The time part is computed either
        // way.
        boolean isSame = DateHelper.isSameDay(calendarTodayCal, change.getDateFormat());

        actualDateCal.setTime(change.getDateFormat());
        int hour = actualDateCal.get(Calendar.HOUR_OF_DAY);
        int minutes = actualDateCal.get(Calendar.MINUTE);

        String curTime = String.format("%02d:%02d", hour, minutes);

        if (isSame)
        {
            date.setText(curTime);
        }
        else
        {
            int day = actualDateCal.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from zero, hence the +1. For example, day 7 of month index 2
            // at 14:30 is shown as "7.3.  14:30", with two spaces before the time.
            int month = actualDateCal.get(Calendar.MONTH)+1;
            date.setText(day+"."+month+".  "+ curTime);
        }

        LinearLayout rankWrap = (LinearLayout) convertView.findViewById(R.id.rankWrap);
        // Clears the rank icons of the previous change before the current user's ranks are filled
        // in.
        rankWrap.removeAllViews();

        if (change.getUser() != null)
        {
            RankCreator.fillRanks(rankWrap, change.getUser().getRank(), context);
        }

        return convertView;
    }
}
