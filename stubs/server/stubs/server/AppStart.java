package stubs.server;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.controller.PostController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (the host's part only, as Android would do it): starts the server stand-in
 * on the proxy port, launches MainActivity under Robolectric, lets the first screen load and
 * prints what the screen shows. With -Dapp.city=NAME it taps that city in the city list, as a
 * user would, and prints the reports that load.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dapp.city=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("http.proxyPort", 18089));
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return firstScreenLoaded();
                }
            });
            String city = System.getProperty("app.city");
            if (city != null && tap(city)) {
                idleUntil(new Callable<Boolean>() {
                    public Boolean call() {
                        return PostController.getInstance().getPosts().size() > 0;
                    }
                });
            }
            System.out.println("=== screen ===");
            print(activity.getWindow().getDecorView(), "");
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("=== dialog ===");
                    print(dialog.getWindow().getDecorView(), "");
                }
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("=== toast: " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            server.stop();
        }
    }

    /** True once the report list or the city list has come from the server. */
    private static boolean firstScreenLoaded() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return PostController.getInstance().getPosts().size() > 0
                || (dialog != null && dialog.isShowing() && dialog instanceof android.app.AlertDialog);
    }

    /** Taps the row of the showing list dialog whose text is the given one. */
    private static boolean tap(String text) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        AdapterView<?> list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper, where the server's answers arrive, until the condition holds or 10 s pass;
     * a condition that throws on a screen still loading does not hold yet.
     */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (RuntimeException stillLoading) {
                // checked again on the next round
            }
            Thread.sleep(10);
        }
        return false;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
