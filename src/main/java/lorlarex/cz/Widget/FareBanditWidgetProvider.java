/*
 * Home-screen widget provider that builds the widget layout for each widget id and handles the
 * broadcasts its own buttons send. updateAppWidget shows only a buy button until the flag read by
 * hasWidget is true. Otherwise it binds the post list to WidgetService, shows the city name and
 * wires the refresh, add-inspector, city-name and row clicks. onReceive turns a refresh into a
 * visible progress indicator plus a reload of the first page of posts, and turns add-inspector and
 * buy into MainActivity launches that carry a dialog code. The posts come from the shared
 * PostController singleton.
 */
package lorlarex.cz.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import lorlarex.cz.R;
import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.activity.PostDetailActivity;
import lorlarex.cz.controller.CityController;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.fragment.MainListFragment;
import lorlarex.cz.fragment.NavigationDrawerFragment;
import lorlarex.cz.singleton.SecuritySingleton;

/**
 * Implementation of App Widget functionality.
 */
public class FareBanditWidgetProvider extends AppWidgetProvider {


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * The first three are actions of self-addressed broadcasts, matched by string equality in
     * onReceive. ROW_CLICKED serves instead as the extras key under which WidgetListViewFactory
     * stores the clicked post id.
     */
    public static final String BUY_WIDGET_CLICKED = "lorlarex.cz.appwidget.buywidgetclicked";
    public static final String ADD_INSPECTOR_CLICKED = "lorlarex.cz.appwidget.addinspectorclicked";
    public static final String REFRESH_CLICKED = "lorlarex.cz.appwidget.refreshclicked";
    public static final String ROW_CLICKED = "lorlarex.cz.appwidget.rowclicked";

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {


        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent.filterEquals ignores extras, so writing the intent's own URI into its data makes
        // the intents for different widget ids unequal. Each widget then gets its own list factory
        // instead of sharing one.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        //ONCLICK REFREHS, ADD_INSPECTOR and CITY NAME
        Intent clickIntentTemplate = new Intent(context, MainActivity.class);
        PendingIntent.getActivity(context, 99,
                clickIntentTemplate,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        PendingIntent toMainActivityPI = PendingIntent.getActivity(context, 0, mainActivityIntent, 0);

        //ONCLICK ROW USER CLICKED -> POST DETAIL
        Intent postDetailIntent = new Intent(context, PostDetailActivity.class);
        PendingIntent rowClickPI = PendingIntent.getActivity(context, 0, postDetailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final CharSequence cityName = CityController.getInstance(context).getSelectedCityName();

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fare_bandit_widget);

        // Without the flag, the list, city and progress views keep their layout defaults, and only
        // the buy button gets a click handler.
        if (!hasWidget(context)) {
            views.setOnClickPendingIntent(R.id.buy_widget_btn, getPendingSelfIntent(context, BUY_WIDGET_CLICKED));
        } else {
            views.setViewVisibility(R.id.no_widget_layout, View.GONE);
            views.setTextViewText(R.id.cityName, cityName);
            views.setRemoteAdapter(appWidgetId, R.id.list, intent);
            views.setEmptyView(R.id.list, android.R.id.empty); // shown when the list has no items
            // Hiding progressLayout here undoes the VISIBLE state that a refresh click sets in
            // onReceive.
            views.setViewVisibility(R.id.progressLayout, View.GONE);

            views.setOnClickPendingIntent(R.id.refresh, getPendingSelfIntent(context, REFRESH_CLICKED));
            views.setOnClickPendingIntent(R.id.addInspector, getPendingSelfIntent(context, ADD_INSPECTOR_CLICKED));
            views.setOnClickPendingIntent(R.id.cityName, toMainActivityPI);
            // rowClickPI is only a template: each row's fill-in intent, set in
            // WidgetListViewFactory, adds the post id extras to it.
            views.setPendingIntentTemplate(R.id.list, rowClickPI);

        }
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Loads page 1 for the selected city only when the controller holds no posts, so a routine
        // update does not trigger a fetch when posts are already held.
        if (PostController.getInstance().getPosts().size() == 0) {
            PostController.getInstance().loadPosts(CityController.getInstance(context).getSelectedCityId(), 1, false, context, null);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The super call lets AppWidgetProvider route the standard widget broadcasts to onUpdate,
        // onEnabled and onDisabled; the custom actions are checked afterwards.
        super.onReceive(context, intent);
        if (REFRESH_CLICKED.equals(intent.getAction())) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, FareBanditWidgetProvider.class);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fare_bandit_widget);

            views.setViewVisibility(R.id.progressLayout, View.VISIBLE);
            // A partial update changes only the progress visibility and keeps the other views of
            // every widget of this provider as they were.
            mgr.partiallyUpdateAppWidget(mgr.getAppWidgetIds(cn), views);
            PostController.getInstance().loadPosts(CityController.getInstance(context).getSelectedCityId(), 1, false, context, null);

        } else if (ADD_INSPECTOR_CLICKED.equals(intent.getAction())) {
            Intent i = new Intent(context, MainActivity.class);
            // NEW_TASK is required because a receiver's context is not an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(MainListFragment.OPEN_DIALOG, MainListFragment.OPEN_ADD_INSPECTOR_DIALOG_CODE);
            context.startActivity(i);

        } else if (BUY_WIDGET_CLICKED.equals(intent.getAction())) {
            Intent i = new Intent(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(NavigationDrawerFragment.OPEN_DIALOG_BY_CODE, NavigationDrawerFragment.OPEN_DIALOG_BUY_WIDGET_CODE);
            context.startActivity(i);
        }

    }

    /**
     * All self intents share request code 0. Because the action takes part in intent equality,
     * each action still gets its own PendingIntent.
     */
    protected static PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, FareBanditWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private static boolean hasWidget(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SecuritySingleton.PREF_NAME, Context.MODE_PRIVATE);
        // Returns false when the flag has never been written.
        return preferences.getBoolean(SecuritySingleton.HAS_WIDGET_SHARED_PREFS, false);
    }

}
