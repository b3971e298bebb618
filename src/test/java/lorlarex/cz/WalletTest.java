/*
 * Robolectric tests of the wallet tab against the test server: totals and price labels, recording
 * rides and fines, access when logged out or offline, the global statistics, EUR formatting and
 * the donation offer. Each test first sets a user's stored totals with withTotals, selects a city
 * and calls openWallet. The helpers text, waitFor and record all read the wallet field that
 * openWallet fills, so they work only after it. Changes made through the screen are checked both
 * in its labels and in server.state.
 */
package lorlarex.cz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.dialog.DonateDialog;
import lorlarex.cz.fragment.WalletFragment;
import stubs.server.User;
import stubs.server.WalletEntry;

import static org.junit.Assert.assertEquals;

public class WalletTest extends AppTest {

    private MainActivity main;
    private View wallet;

    /** Starts the app and shows the wallet, the third tab. */
    private void openWallet() throws Exception {
        main = startMain();
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
        idle();
        // Keeps the root view of the WalletFragment among the manager's fragments; if there is
        // none, wallet stays null and every helper using it fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WalletFragment) wallet = f.getView();
        }
    }

    private String text(int id) {
        return ((TextView) wallet.findViewById(id)).getText().toString();
    }

    private void waitFor(int id, String expected) throws Exception {
        // Used where a label changes after the screen opens: the main looper runs until the text
        // matches.
        idleUntil(() -> expected.equals(text(id)));
    }

    /** Taps a price or fine button and confirms the question. */
    private void record(int button) throws Exception {
        wallet.findViewById(button).performClick();
        // Idling lets the confirmation dialog appear before its positive button is pressed.
        idle();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static User withTotals(User user, int balance, int positive, int negative, int fines) {
        user.balance = balance;
        user.positiveCount = positive;
        user.negativeCount = negative;
        user.fineCount = fines;
        // Changes the given user in place and returns it, so it can wrap logIn(2) or a user taken
        // straight from server.state.
        return user;
    }

    @Test
    public void walletShowsTotalsAndPricesAndRecordsARideWithoutTicket() throws Exception {
        withTotals(logIn(2), 100, 3, 2, 1);
        selectCity("1");
        openWallet();

        waitFor(R.id.my_wallet, "100 CZK");
        assertEquals(View.GONE, wallet.findViewById(R.id.access_denied).getVisibility());
        // With 3 positive and 2 negative records, the ride total is 3 + 2 = 5 and the rides
        // without ticket are the 3 positive ones.
        assertEquals("5", text(R.id.total_ride));
        assertEquals("3", text(R.id.total_black_ride));
        assertEquals("1", text(R.id.total_fine));
        assertEquals("+24 CZK", text(R.id.text_price_1));
        assertEquals("+32 CZK", text(R.id.text_price_2));
        assertEquals("-24 CZK", text(R.id.text_price_pay_1));
        assertEquals("1000 CZK", text(R.id.fine_price_1));
        assertEquals("1500 CZK", text(R.id.fine_price_2));

        record(R.id.price_1_btn);
        waitFor(R.id.my_wallet, "124 CZK");
        assertEquals(1, server.state.walletEntries.size());
        WalletEntry entry = server.state.walletEntries.get(0);
        // One entry of type 1 worth 24 for user 2; the balance goes 100 + 24 = 124 and both ride
        // totals grow by one.
        assertEquals("2 24.0 1", entry.userId + " " + entry.amount + " " + entry.type);
        assertEquals("6", text(R.id.total_ride));
        assertEquals("4", text(R.id.total_black_ride));
    }

    @Test
    public void walletIsDeniedWhenLoggedOutAndLoadsOnLogInThroughTheDrawer() throws Exception {
        withTotals(server.state.user(2), 100, 3, 2, 1);
        selectCity("1");
        openWallet();
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.access_denied).getVisibility());
        assertEquals(app.getString(R.string.access_denied), text(R.id.access_denied_txt));

        View drawer = main.mNavigationDrawerFragment.getView();
        drawer.findViewById(R.id.login_layout).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.nickNameEditText)).setText("rider");
        ((EditText) dialog().findViewById(R.id.passwordEditText)).setText("rider123");
        dialog().findViewById(R.id.loginBtn).performClick();
        waitFor(R.id.my_wallet, "100 CZK");
        assertEquals(View.GONE, wallet.findViewById(R.id.access_denied).getVisibility());

        drawer.findViewById(R.id.logout_layout).performClick();
        // Checked with no idle after the click, so the wallet is expected to deny access at once
        // on logout.
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.access_denied).getVisibility());
    }

    @Test
    public void walletWithoutConnectionSaysSo() throws Exception {
        logIn(2);
        selectCity("1");
        offline();
        openWallet();
        // Offline, the denied panel is reused to say there is no connection.
        waitFor(R.id.access_denied_txt, app.getString(R.string.no_internet));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.access_denied).getVisibility());
    }

    @Test
    public void boughtTicketAndFineSubtractAndCountByType() throws Exception {
        logIn(2);
        selectCity("1");
        openWallet();
        waitFor(R.id.my_wallet, "0 CZK");

        record(R.id.price_pay_2_btn);
        // Worked balance: 0 - 32 = -32, then the fine of 1000 gives -1032, then price 2 adds 32
        // for -1000.
        waitFor(R.id.my_wallet, "-32 CZK");
        record(R.id.fine_1_btn);
        waitFor(R.id.my_wallet, "-1032 CZK");
        record(R.id.price_2_btn);
        waitFor(R.id.my_wallet, "-1000 CZK");

        // Of the three records, the bought ticket and price 2 count as rides, only price 2 as a
        // ride without ticket, and the fine as a fine.
        assertEquals("2", text(R.id.total_ride));
        assertEquals("1", text(R.id.total_black_ride));
        assertEquals("1", text(R.id.total_fine));

        // a record that cannot reach the server says so and unblocks the screen
        offline();
        record(R.id.price_1_btn);
        idleUntil(() -> app.getString(R.string.no_internet).equals(toast()));
        // The progress overlay must be hidden again after the failed record, or the screen would
        // stay blocked.
        assertEquals(View.GONE, wallet.findViewById(R.id.progressLayout).getVisibility());
    }

    @Test
    public void rank3SeesTheGlobalStatisticsOfEverybody() throws Exception {
        withTotals(server.state.user(1), 500, 4, 1, 2);
        withTotals(logIn(2), 100, 3, 2, 1);
        selectCity("1");
        openWallet();

        // The global figures sum both users: rides (4 + 1) + (3 + 2) = 10, rides without ticket 4
        // + 3 = 7, fines 2 + 1 = 3, wallet 500 + 100 = 600.
        waitFor(R.id.global_total_ride, "10");
        assertEquals("7", text(R.id.global_total_black_ride));
        assertEquals("3", text(R.id.global_total_fine));
        assertEquals("600 CZK", text(R.id.global_wallet));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.global_statistic_layout).getVisibility());
        assertEquals(View.GONE, wallet.findViewById(R.id.premium_user_only_txt).getVisibility());
    }

    @Test
    public void rank1SeesOnlyThePremiumNotice() throws Exception {
        withTotals(logIn(3), 10, 1, 0, 0);
        selectCity("1");
        openWallet();

        waitFor(R.id.my_wallet, "10 CZK");
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.premium_user_only_txt).getVisibility());
        assertEquals(View.GONE, wallet.findViewById(R.id.global_statistic_layout).getVisibility());
    }

    @Test
    public void eurCityShowsPricesWithDecimals() throws Exception {
        withTotals(logIn(2), 270, 0, 0, 0);
        selectCity("2");
        openWallet();

        // A stored balance of 270 is expected to show as 10 EUR for city 2, with prices given to
        // one decimal while the fine shows none.
        waitFor(R.id.my_wallet, "10 EUR");
        assertEquals("+0.9 EUR", text(R.id.text_price_1));
        assertEquals("+1.2 EUR", text(R.id.text_price_2));
        assertEquals("-0.9 EUR", text(R.id.text_price_pay_1));
        assertEquals("50 EUR", text(R.id.fine_price_1));
    }

    @Test
    public void donationIsOfferedAfterARecordAboveFiveHundredOnceIn21Days() throws Exception {
        withTotals(logIn(2), 600, 0, 0, 0);
        selectCity("1");
        openWallet();
        waitFor(R.id.my_wallet, "600 CZK");
        // 600 is already above 500, yet no offer appears before a record: the offer follows a
        // record, not the balance alone.
        assertEquals(0, donateDialogs());

        record(R.id.price_1_btn);
        waitFor(R.id.my_wallet, "624 CZK");
        idle();
        assertEquals(1, donateDialogs());
        assertEquals(app.getString(R.string.wallet_donation_header, 624),
                ((TextView) dialog().findViewById(R.id.donationHeaderTxt)).getText().toString());
        dialog().findViewById(R.id.cancelBtn).performClick();
        idle();

        record(R.id.price_1_btn);
        waitFor(R.id.my_wallet, "648 CZK");
        idle();
        // The second record, also above 500, brings no second offer.
        assertEquals(0, donateDialogs());
    }

    private int donateDialogs() {
        int count = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DonateDialog) count++;
        }
        return count;
    }
}
