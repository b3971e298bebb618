package lorlarex.cz;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.broadcast.NetworkChangeReceiver;
import lorlarex.cz.controller.CityController;
import lorlarex.cz.controller.PostController;
import lorlarex.cz.database.FareBanditDbHelper;
import lorlarex.cz.singleton.SecuritySingleton;
import stubs.server.AppStart;
import stubs.server.City;
import stubs.server.StubServer;
import stubs.server.User;

import static org.junit.Assert.assertTrue;

/**
 * Runs the app under Robolectric against the server stand-in, each test from a fresh app state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Read once so online() can restore it after offline(); if the property is missing, parseInt
     * fails in startServer.
     */
    private static final String PORT = System.getProperty("http.proxyPort");

    protected static StubServer server;
    protected Application app;

    @BeforeClass
    public static void startServer() {
        // One server per test class; its state is reset before each test.
        server = StubServer.start(Integer.parseInt(PORT));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshApp() throws Exception {
        // Singletons and static flags outlive a test in the same JVM, so each is cleared by field
        // name; renaming one of these fields breaks setup.
        server.reset();
        setStatic(CityController.class, "instance", null);
        setStatic(PostController.class, "instance", null);
        setStatic(SecuritySingleton.class, "sInstance", null);
        setStatic(FareBanditDbHelper.class, "mDbConnection", null);
        setStatic(NetworkChangeReceiver.class, "firstConnect", true);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs after every test so one that went offline does not leave the next offline; tests also
     * call it to come back.
     */
    @After
    public void online() {
        System.setProperty("http.proxyPort", PORT);
    }

    /** Sends the app's requests to a closed port, as without a connection. */
    protected void offline() throws Exception {
        // Port 0 gives a free port; closing the socket right away leaves nothing listening, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    /**
     * Writes a private static field; a static final field would make set throw.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected SharedPreferences prefs() {
        // The app's preference file holding the user and the selected city.
        return app.getSharedPreferences("RWUserData", Context.MODE_PRIVATE);
    }

    /** Stores the server's user as logged in, as a log-in leaves it; call before the app reads it. */
    protected User logIn(int userId) {
        User user = server.state.user(userId);
        // The id is stored as text; "-1" means nobody is logged in.
        prefs().edit().putString("userId", "" + user.id).putString("userName", user.userName)
                .putInt("userRank", user.rank).commit();
        return user;
    }

    /** Stores the server's city as the selected one, as a pick leaves it (stations not yet loaded). */
    protected City selectCity(String cityId) {
        City city = server.state.city(cityId);
        // The key names must match the ones the app reads; prices are narrowed to float.
        prefs().edit().putString("selectedCityIdUpdate", city.id).putString("selectedCityName", city.name)
                .putString("selectedCityNick", city.nick).putFloat("ticket1_price", (float) city.ticket1Price)
                .putFloat("ticket2_price", (float) city.ticket2Price).putInt("ticket1_time", city.ticket1Time)
                .putInt("ticket2_time", city.ticket2Time).putInt("fine1", city.fine).putInt("fine2", city.fine2)
                .putString("currency", city.currency).putInt("map_support", city.mapSupport).commit();
        return city;
    }

    /** Stores that the drawer was learned, as after the first run: it starts closed, so the tabs and their menus show. */
    protected void drawerLearned() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
    }

    protected MainActivity startMain() throws Exception {
        return startMain(new Intent(app, MainActivity.class));
    }

    protected MainActivity startMain(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", AppStart.idleUntil(condition));
    }

    /** Lets the server's answers in flight arrive. */
    protected static void idle() throws Exception {
        // A fixed 300 ms of looper time, not a wait for any condition; a slower answer is not
        // awaited.
        long until = System.currentTimeMillis() + 300;
        AppStart.idleUntil(() -> System.currentTimeMillis() > until);
    }

    protected static String toast() {
        // The latest toast shown in this test, or null when there was none.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog dialog() {
        // The latest dialog created, which may already be dismissed.
        return ShadowDialog.getLatestDialog();
    }

    /** Types the text into the dialog's field. */
    protected static void set(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** Taps the row of the showing list dialog with the given text. */
    protected static void pick(String text) {
        ListView list = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Matches each row's text form, so rows must render as their visible text.
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // A null view still fires the item-click listener with this position and id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
