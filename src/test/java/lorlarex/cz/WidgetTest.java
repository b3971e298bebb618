/*
 * Robolectric tests of the home-screen widget. A bought widget shows the selected city and one
 * list row per post from WidgetService's RemoteViewsFactory, and reloads on refresh. An unbought
 * one shows a buy panel that starts MainActivity, and the add-inspector button opens that dialog
 * in MainActivity. The has_widget preference is the purchase flag: the tests set it, read it, and
 * expect MainActivity to set it after a successful purchase. addWidget stores the
 * ShadowAppWidgetManager and widget id in fields so later checks can fetch the widget's current
 * views.
 */
package lorlarex.cz;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.List;

import lorlarex.cz.Widget.FareBanditWidgetProvider;
import lorlarex.cz.Widget.WidgetService;
import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.dialog.AddInspectorDialog;
import lorlarex.cz.model.PostModel;
import lorlarex.cz.util.IabHelper;
import lorlarex.cz.util.IabResult;
import lorlarex.cz.util.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTest {

    private ShadowAppWidgetManager widgets;
    private int widgetId;

    private View addWidget() {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(FareBanditWidgetProvider.class, R.layout.fare_bandit_widget);
        return widgets.getViewFor(widgetId);
    }

    /** The intent a row adds to the list's click template (RemoteViews keeps it in its click action). */
    private static Intent fillInIntent(RemoteViews row) throws Exception {
        // Reads private fields of RemoteViews and of its click-response action by reflection, so
        // it depends on those internal names in the Android version Robolectric runs; null when
        // the row has no click response.
        for (Object action : (List<?>) field(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                return (Intent) field(field(action, "mResponse"), "mFillIntent");
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void purchasedWidgetShowsTheCitysReportsAndRefreshes() throws Exception {
        selectCity("1");
        // Committed synchronously before the widget exists, so its first update sees the purchase.
        prefs().edit().putBoolean("has_widget", true).commit();
        View widget = addWidget();
        idleUntil(() -> PostController.getInstance().getPosts().size() == 4);

        assertEquals(View.GONE, widget.findViewById(R.id.no_widget_layout).getVisibility());
        assertEquals("Město Vltavín", text(widget, R.id.cityName));

        Intent bind = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The factory is driven as a host would drive it: onCreate, then onDataSetChanged, before
        // rows are counted or read.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class, bind).create().get()
                .onGetViewFactory(bind);
        rows.onCreate();
        rows.onDataSetChanged();
        assertEquals(4, rows.getCount());
        RemoteViews firstRow = rows.getViewAt(0);
        // Inflates the row's RemoteViews into real views so their texts can be read.
        View first = firstRow.apply(app, new FrameLayout(app));
        assertTrue(text(first, R.id.stationTxt).startsWith("Můstek"));
        assertTrue(text(first, R.id.stationTxt).endsWith(" (2)"));
        assertEquals("A", text(first, R.id.stationLine));
        assertEquals("rider", text(first, R.id.userNameTxt));
        // The first row, index 0, is expected to carry post_position 1 in its fill-in intent.
        assertEquals(1, fillInIntent(firstRow).getIntExtra("post_position", -1));

        List<PostModel> posts = PostController.getInstance().getPosts();
        boolean anyHeader = false;
        for (int i = 0; i < posts.size(); i++) {
            View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
            PostModel post = posts.get(i);
            anyHeader |= post.isSeparator();
            assertEquals(post.isSeparator() ? View.VISIBLE : View.GONE, row.findViewById(R.id.dayTxt).getVisibility());
            if (post.isSeparator()) assertEquals(post.getSeparatorText(), text(row, R.id.dayTxt));
        }
        // Ensures at least one separator row was seen, so the visible branch of the check above
        // actually ran.
        assertTrue(anyHeader);

        synchronized (server.state) {
            // Changed under the state's monitor; post 2 marked bad is expected to drop out,
            // leaving 3 posts after refresh.
            server.state.post(2).bad = true;
        }
        widget.findViewById(R.id.refresh).performClick();
        idleUntil(() -> PostController.getInstance().getPosts().size() == 3);
        // The factory is not updated by the refresh itself; it must be told the data changed
        // before its count drops.
        rows.onDataSetChanged();
        assertEquals(3, rows.getCount());
    }

    @Test
    public void unpurchasedWidgetOffersThePurchaseThroughMainActivity() throws Exception {
        selectCity("1");
        View widget = addWidget();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.no_widget_layout).getVisibility());

        widget.findViewById(R.id.buy_widget_btn).performClick();
        idle();
        Intent buy = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(5, buy.getIntExtra("open_dialog_by_code", 0));

        startMain(buy);
        // Opening MainActivity with the purchase code but no queued purchase result leaves the
        // widget unbought.
        assertFalse(prefs().getBoolean("has_widget", false));
        assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.no_widget_layout).getVisibility());

        // With this result queued, the next start is expected to set has_widget and hide the
        // widget's buy panel.
        IabHelper.setNextPurchaseResultForTest(new IabResult(0, "paid"), new Purchase("widget"));
        startMain(buy);
        assertTrue(prefs().getBoolean("has_widget", false));
        assertEquals(View.GONE, widgets.getViewFor(widgetId).findViewById(R.id.no_widget_layout).getVisibility());
    }

    @Test
    public void addInspectorButtonOpensTheDialogInMainActivity() throws Exception {
        logIn(2);
        selectCity("1");
        prefs().edit().putBoolean("has_widget", true).commit();
        addWidget().findViewById(R.id.addInspector).performClick();
        idle();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(3, add.getIntExtra("open_dialog", 0));

        MainActivity main = startMain(add);
        boolean shown = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // True only if some fragment is an AddInspectorDialog whose dialog is showing.
            shown |= f instanceof AddInspectorDialog && ((AddInspectorDialog) f).getDialog().isShowing();
        }
        assertTrue(shown);
    }
}
