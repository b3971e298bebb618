/*
 * Supplies the rows of the widget's post list from posts held by the PostController singleton. The
 * constructor takes a copy of that list, and onDataSetChanged replaces it with the controller's
 * current list. getViewAt fills one row layout per post: line, station with direction, note, time,
 * day separator, user name, comment, like and ban counts, and a transport icon. Each row also gets
 * a fill-in intent carrying the post id, which completes the provider's PostDetailActivity
 * template. Item ids are positions, and there is one view type.
 */
package lorlarex.cz.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import lorlarex.cz.R;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.model.PostModel;

public class WidgetListViewFactory implements RemoteViewsService.RemoteViewsFactory {
    private ArrayList<PostModel> posts;
    private int appWidgetId;
    private Context ctxt = null;
    /**
     * A single Calendar is reused across all rows to pull out the hour and minute, instead of
     * being created for each row.
     */
    private Calendar actualDateCal;

    public WidgetListViewFactory(Context ctxt, Intent intent) {
        this.ctxt = ctxt;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // Copying means later changes to the controller's list do not affect getCount until
        // onDataSetChanged runs.
        this.posts = new ArrayList<>(PostController.getInstance().getPosts());
        actualDateCal = Calendar.getInstance();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(ctxt.getPackageName(),
                R.layout.row_post_list);

        // A position at or beyond the list size returns the bare row layout with nothing filled
        // in.
        if (position < posts.size()) {
            PostModel post = posts.get(position);

            // A null or empty line hides the line badge; otherwise the line is shown in upper
            // case.
            if (post.getLine() == null || post.getLine().length() < 1) {
                row.setViewVisibility(R.id.stationLine, View.GONE);
            } else {
                row.setViewVisibility(R.id.stationLine, View.VISIBLE);
                row.setTextViewText(R.id.stationLine, post.getLine().toUpperCase());
            }

            String stationText = post.getStation();
            // The direction is appended only when it is non-empty and not the literal text "null".
            // The count is appended only when positive; for example, a count of 3 adds " (3)".
            if (post.getDirection() != null && post.getDirection().length() > 0 && !post.getDirection().equalsIgnoreCase("null"))
                stationText += "" + post.getDirection();
            if (post.getCount() > 0) stationText += " (" + post.getCount() + ")";
            row.setTextViewText(R.id.stationTxt, stationText);
            // Canceled posts show the station text in the green accent colour, all others in the
            // light text colour.
            if (post.getCanceled())
                row.setTextColor(R.id.stationTxt, ctxt.getResources().getColor(R.color.accent_green));
            else
                row.setTextColor(R.id.stationTxt, ctxt.getResources().getColor(R.color.text_light));

            row.setTextViewText(R.id.noteTxt, post.getNote());

            Date date = post.getDateFormat();
            actualDateCal.setTime(date);
            int hour = actualDateCal.get(Calendar.HOUR_OF_DAY);
            int minute = actualDateCal.get(Calendar.MINUTE);
            String curTime = String.format("", hour, minute);
            row.setTextViewText(R.id.timeTxt, curTime);

            // Only separator posts show the day text; on every other row the view is hidden.
            if (post.isSeparator()) {
                row.setViewVisibility(R.id.dayTxt, View.VISIBLE);
                row.setTextViewText(R.id.dayTxt, post.getSeparatorText());
            } else {
                row.setViewVisibility(R.id.dayTxt, View.GONE);
            }

            if (post.getUser() != null && post.getUser().getUserName().length() > 0) {
                row.setViewVisibility(R.id.userNameTxt, View.VISIBLE);
                row.setTextViewText(R.id.userNameTxt, post.getUser().getUserName());
            } else {
                row.setViewVisibility(R.id.userNameTxt, View.GONE);
            }

            if (post.getComments() > 0) {
                row.setViewVisibility(R.id.commentCountIcon, View.VISIBLE);
                row.setViewVisibility(R.id.commentCountTxt, View.VISIBLE);
                row.setTextViewText(R.id.commentCountTxt, "" + post.getComments());
            } else {
                row.setViewVisibility(R.id.commentCountIcon, View.GONE);
                row.setViewVisibility(R.id.commentCountTxt, View.GONE);
            }

            if (post.getLikes() > 0) {
                row.setViewVisibility(R.id.thxCountIcon, View.VISIBLE);
                row.setViewVisibility(R.id.thxCountTxt, View.VISIBLE);
                row.setTextViewText(R.id.thxCountTxt, "" + post.getLikes());
            } else {
                row.setViewVisibility(R.id.thxCountIcon, View.GONE);
                row.setViewVisibility(R.id.thxCountTxt, View.GONE);
            }

            // A ban count needs a non-null user and is shown only when positive, like the comment
            // and like counts above.
            if (post.getUser() != null && post.getUser().getBanCount() > 0) {
                row.setViewVisibility(R.id.banCountIcon, View.VISIBLE);
                row.setViewVisibility(R.id.banCountTxt, View.VISIBLE);
                row.setTextViewText(R.id.banCountTxt, "" + post.getUser().getBanCount());
            } else {
                row.setViewVisibility(R.id.banCountIcon, View.GONE);
                row.setViewVisibility(R.id.banCountTxt, View.GONE);
            }

            // Types 0 to 3 select the four transport icons; any other type leaves the icon as the
            // layout defines it.
            switch (post.getType()) {
                case 0:
                    row.setImageViewResource(R.id.transportIcon, R.drawable.traffic_icon1);
                    break;
                case 1:
                    row.setImageViewResource(R.id.transportIcon, R.drawable.metro_icon1);
                    break;
                case 2:
                    row.setImageViewResource(R.id.transportIcon, R.drawable.tram_icon1);
                    break;
                case 3:
                    row.setImageViewResource(R.id.transportIcon, R.drawable.bus_icon1);
                    break;
            }
            try {
                Intent i = new android.content.Intent();
                Bundle extras = new Bundle();
                // The post id is stored twice: as the "post_position" extra, and as a string in
                // the bundle under ROW_CLICKED. Both are merged into the row template on click.
                i.putExtra("post_position", posts.get(position).getId());

                extras.putString(FareBanditWidgetProvider.ROW_CLICKED, "" + posts.get(position).getId());
                i.putExtras(extras);

                // setOnClickFillInIntent only exists from Honeycomb on, so on older devices rows
                // get no click handling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    row.setOnClickFillInIntent(R.id.row_layout, i);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return (row);
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return (true);
    }

    @Override
    public void onDataSetChanged() {
        // Unlike the constructor, this keeps the controller's own list rather than a copy, so
        // later changes to that list show directly in getCount and getViewAt.
        this.posts = PostController.getInstance().getPosts();
    }
}
