/*
 * Covers the drawer rows beyond the account ones: the user's name and rank dots, the count of
 * requests queued offline, the share and feedback choosers, the pages behind about and privacy
 * policy, and the in-app purchases. User 2 is logged in and city 1 selected before the main screen
 * starts. Purchases stay unpaid unless a result is preset through IabHelper; a preset ads-removal
 * result is saved and hides its row.
 */
package lorlarex.cz;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import lorlarex.cz.activity.MainActivity;
import lorlarex.cz.database.LikeContract;
import lorlarex.cz.model.LikeModel;
import lorlarex.cz.util.IabHelper;
import lorlarex.cz.util.IabResult;
import lorlarex.cz.util.Purchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerExtrasTest extends AppTest {

    private View drawer;

    private void start() throws Exception {
        // Both are stored in the preferences before startMain, since the drawer reads them as the
        // activity starts.
        logIn(2);
        selectCity("1");
        MainActivity activity = startMain();
        drawer = activity.mNavigationDrawerFragment.getView();
    }

    private void click(int id) throws Exception {
        drawer.findViewById(id).performClick();
        idle();
    }

    /** The intent offered by the chooser that the click started. */
    private Intent chosen(int id) throws Exception {
        click(id);
        // The click starts a chooser, whose EXTRA_INTENT extra is the SEND intent it offers.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, offered.getAction());
        return offered;
    }

    private String loadedUrl(int id) throws Exception {
        click(id);
        // The page is shown in an AlertDialog whose content view is the WebView, and its last
        // loaded URL is what the click asked for.
        WebView page = (WebView) shadowOf((AlertDialog) dialog()).getView();
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void drawerShowsUserNameRankAndNoWaitingRequests() throws Exception {
        start();
        assertEquals("rider", ((TextView) drawer.findViewById(R.id.userNameTxt)).getText().toString());
        ViewGroup ranks = (ViewGroup) drawer.findViewById(R.id.rankWrap);
        // logIn stored rank 3 for user 2, which shows as the first two of five dots filled.
        assertEquals(5, ranks.getChildCount());
        int[] dots = new int[5];
        for (int i = 0; i < 5; i++) {
            // getCreatedFromResId gives the drawable resource each dot was made from.
            dots[i] = shadowOf(((ImageView) ranks.getChildAt(i)).getDrawable()).getCreatedFromResId();
        }
        int on = R.drawable.rank_on, off = R.drawable.rank_off;
        assertArrayEquals(new int[]{on, on, off, off, off}, dots);
        // Nothing is queued locally, so the count row stays hidden.
        assertEquals(View.GONE, drawer.findViewById(R.id.waiting_requests_txt).getVisibility());
    }

    @Test
    public void queuedRequestsAreCounted() throws Exception {
        LikeModel like = new LikeModel();
        like.setPostId(2);
        like.setUserId(2);
        like.setDate("2024-01-01 10:00:00");
        // The like is written to the local database before start, so it is already queued when the
        // drawer counts requests at start-up.
        new LikeContract(app).addLike(like);
        start();
        TextView waiting = (TextView) drawer.findViewById(R.id.waiting_requests_txt);
        assertEquals(View.VISIBLE, waiting.getVisibility());
        // One queued like gives the count 1 in the formatted text.
        assertEquals(app.getString(R.string.waiting_requests, 1), waiting.getText().toString());
    }

    @Test
    public void shareAndFeedbackOfferSendIntents() throws Exception {
        start();
        Intent share = chosen(R.id.share_layout);
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", share.getType());

        Intent mail = chosen(R.id.feedback_layout);
        // The feedback intent carries exactly one address, taken from a string resource.
        assertArrayEquals(new String[]{app.getString(R.string.feedback_email_email)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.feedback_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aboutAndPrivacyPolicyLoadTheirPages() throws Exception {
        start();
        // The about URL carries the logged-in user's id 2 and rank 3 as query parameters.
        assertEquals("http://example.com/faq?user=2&rank=3", loadedUrl(R.id.about_layout));
        assertEquals(app.getString(R.string.privacy_policy_url), loadedUrl(R.id.privacy_policy_layout));
    }

    @Test
    public void donationsStayUnpaid() throws Exception {
        start();
        click(R.id.donate_layout);
        for (int id : new int[]{R.id.donateSmallBtn, R.id.donateMediumBtn, R.id.donateLargeBtn}) {
            // With no preset purchase result, none of the three buttons completes a payment.
            dialog().findViewById(id).performClick();
        }
        idle();
        // No toast comes and the donate dialog is still open.
        assertNull(toast());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void removeAdsAndWidgetStayUnpaid() throws Exception {
        start();
        click(R.id.remove_ads_layout);
        click(R.id.get_widget_layout);
        // Without a preset result, both purchase flags keep their defaults and both rows stay
        // visible.
        assertFalse(prefs().getBoolean("ads_removed", false));
        assertFalse(prefs().getBoolean("has_widget", false));
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.remove_ads_layout).getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.get_widget_layout).getVisibility());
    }

    @Test
    public void paidAdsRemovalIsSavedAndHidesItsButton() throws Exception {
        start();
        // Presets the result the next purchase flow returns, here for the ads_removal product.
        IabHelper.setNextPurchaseResultForTest(new IabResult(0, "paid"), new Purchase("ads_removal"));
        click(R.id.remove_ads_layout);
        assertTrue(prefs().getBoolean("ads_removed", false));
        assertEquals(View.GONE, drawer.findViewById(R.id.remove_ads_layout).getVisibility());
        // The widget row is not touched by the ads-removal purchase.
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.get_widget_layout).getVisibility());
    }
}
