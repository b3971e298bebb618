/*
 * Drives the account dialogs of the navigation drawer (registration, log-in, log-out and password
 * reset) against the server that AppTest starts, then checks the drawer rows, the stored
 * preferences and the server's user table. Each test sets the phone's device id first, since the
 * server ties an account to it. Most steps tap a dialog button and wait for the toast the app
 * answers with. Dialog fields keep their text between taps, so later steps retype only the fields
 * that change.
 */
package lorlarex.cz;

import android.Manifest;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import lorlarex.cz.activity.MainActivity;
import stubs.server.AppStart;
import stubs.server.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    private MainActivity main;
    private View drawer;

    /** The main screen of a selected city on a phone with the given device id (null: none readable). */
    private void start(String deviceId) throws Exception {
        // A null id skips both the permission grant and the device id, as on a phone where no id
        // can be read.
        if (deviceId != null) phone(deviceId);
        selectCity("1");
        main = startMain();
        // The drawer view is kept so that later taps and visibility checks reach its rows.
        drawer = main.mNavigationDrawerFragment.getView();
    }

    private void phone(String deviceId) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
    }

    /**
     * idle lets the server's answer to the tap arrive before the caller checks the result.
     */
    private void open(int drawerButton) throws Exception {
        drawer.findViewById(drawerButton).performClick();
        idle();
    }

    private void fill(int field, String text) {
        ((EditText) dialog().findViewById(field)).setText(text);
    }

    /** Taps the dialog's button and expects the toast it answers with. */
    private void answers(int button, int message) throws Exception {
        dialog().findViewById(button).performClick();
        String expected = app.getString(message);
        // Uses AppStart.idleUntil, not the asserting idleUntil, so a missing toast ends in the
        // assertEquals below, which names both the expected and the actual text.
        AppStart.idleUntil(() -> expected.equals(toast()));
        assertEquals(expected, toast());
    }

    private void assertLoggedInAs(String name) throws Exception {
        // The logout row turns visible only once the server's answer is handled, so the test waits
        // for it; the other rows are then checked at once.
        idleUntil(() -> drawer.findViewById(R.id.logout_layout).getVisibility() == View.VISIBLE);
        assertEquals(name, ((TextView) drawer.findViewById(R.id.userNameTxt)).getText().toString());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.userNameTxt).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.register_layout).getVisibility());
    }

    @Test
    public void registeringANewNameLogsIn() throws Exception {
        start("device-new");
        open(R.id.register_layout);
        fill(R.id.nickNameEditText, "Jízdenka");
        fill(R.id.passwordEditText, "secret1");
        fill(R.id.password2EditText, "secret1");
        dialog().findViewById(R.id.registerBtn).performClick();

        assertLoggedInAs("Jízdenka");
        User user = server.state.userByName("Jízdenka");
        assertNotNull(user);
        // The server stored the device id the app sent, the one set in start.
        assertEquals("device-new", user.deviceId);
    }

    @Test
    public void registerDialogAnswersEachWrongInput() throws Exception {
        start("device-rider");
        open(R.id.register_layout);
        // All fields are still empty here.
        answers(R.id.registerBtn, R.string.please_fill_login_and_password);

        fill(R.id.nickNameEditText, "fresh");
        fill(R.id.passwordEditText, "one111");
        fill(R.id.password2EditText, "two222");
        answers(R.id.registerBtn, R.string.password_do_not_match);

        fill(R.id.nickNameEditText, "rider");
        fill(R.id.password2EditText, "one111");
        // The name rider already exists on the server; when both the name and the device clash,
        // the answer is about the name.
        answers(R.id.registerBtn, R.string.register_name_used);

        fill(R.id.nickNameEditText, "fresh");
        // Only the name changes and the matching passwords stay, so the refusal is for
        // device-rider, which already has an account.
        answers(R.id.registerBtn, R.string.register_device_used);

        // No attempt added a user: the server still holds three, and the login row is still
        // offered.
        assertEquals(3, server.state.users.size());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void loginDialogAnswersThenLogsInWithTheServersRankAndLogsOut() throws Exception {
        start("device-rider");
        open(R.id.login_layout);
        answers(R.id.loginBtn, R.string.please_fill_login_and_password);

        fill(R.id.nickNameEditText, "rider");
        fill(R.id.passwordEditText, "wrong-pw");
        answers(R.id.loginBtn, R.string.wrong_password_or_username);
        // A failed log-in leaves userId at "-1", the same value that log-out writes.
        assertEquals("-1", prefs().getString("userId", "-1"));

        fill(R.id.passwordEditText, "rider123");
        // offline() points the proxy at a closed port, so the request fails as it would without a
        // connection; online() restores the port.
        offline();
        answers(R.id.loginBtn, R.string.no_internet);
        online();
        // A plain click, because a successful log-in is checked through the drawer, not through a
        // toast.
        dialog().findViewById(R.id.loginBtn).performClick();
        assertLoggedInAs("rider");
        assertEquals("2", prefs().getString("userId", ""));
        // The rank comes from the server's record of user 2; nothing typed in the dialog sets it.
        assertEquals(3, prefs().getInt("userRank", -1));
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.rankWrap).getVisibility());

        open(R.id.logout_layout);
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.logout_layout).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.userNameTxt).getVisibility());
        // Log-out writes "-1" back into the stored userId.
        assertEquals("-1", prefs().getString("userId", ""));
    }

    @Test
    public void resetPasswordOfARegisteredDeviceShowsTheNewPasswordAndLogsIn() throws Exception {
        start("device-rider");
        open(R.id.recover_pw_layout);
        // Reset needs no typed input: the app sends the phone's device id, which belongs to user
        // 2.
        dialog().findViewById(R.id.recoverPwBtn).performClick();

        assertLoggedInAs("rider");
        // The server has replaced user 2's password, and the toast must show that same new value.
        String newPassword = server.state.user(2).password;
        assertEquals(app.getString(R.string.your_new_pw, newPassword), toast());
    }

    @Test
    public void resetPasswordWithoutADeviceIdOrOfAnUnknownDeviceFails() throws Exception {
        // start(null) grants no phone permission and sets no device id.
        start(null);
        open(R.id.recover_pw_layout);
        answers(R.id.recoverPwBtn, R.string.device_has_no_imei_to_reset_pw);

        // Setting the device id after the screen started still counts for the next tap, so the app
        // reads the id when the button is pressed.
        phone("device-unknown");
        answers(R.id.recoverPwBtn, R.string.device_not_registered);
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.login_layout).getVisibility());
    }
}
