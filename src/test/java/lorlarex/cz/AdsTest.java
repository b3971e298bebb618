/*
 * Checks what the app asks its ad code for: the start-up banner, a re-engagement broadcast passed
 * on to a service, and a re-engagement activity. The requests are read back from the log lines the
 * ad code writes under the tag AdController, since no ad network answers in these tests.
 */
package lorlarex.cz;

import android.app.Activity;
import android.content.Intent;

import com.bellezo.ReEngagement;
import com.bellezo.ReEngagementActivity;
import com.bellezo.ReEngagementService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppTest {

    /** What the ad stand-in reported it was asked for. */
    private static List<String> adRequests() {
        List<String> messages = new ArrayList<>();
        // Each log line under that tag is one request, kept in the order it was made.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdController")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void bannerLoadsAtStartUnlessAdsWereRemoved() throws Exception {
        selectCity("1");
        startMain();
        // The start-up banner asks with an empty section.
        assertEquals(List.of("no ad network: no ad for section "), adRequests());

        // Clears the first start's line so that only the second start is counted.
        ShadowLog.reset();
        // commit, not apply, so the flag is written before the next activity reads it.
        prefs().edit().putBoolean("ads_removed", true).commit();
        startMain();
        assertEquals(List.of(), adRequests());
    }

    @Test
    public void reEngagementBroadcastStartsTheServiceThatAsksForAnAd() throws Exception {
        // the receiver forwards the extra under its (hidden) key, here the stand-in's ""
        app.sendBroadcast(new Intent(app, ReEngagement.class).putExtra("", "section-7"));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReEngagementService.class.getName(), started.getComponent().getClassName());
        assertEquals("section-7", started.getStringExtra(""));

        // The service is built and started by hand from the captured intent, because Robolectric
        // records started services without running them.
        Robolectric.buildService(ReEngagementService.class, started).create().startCommand(0, 1);
        assertEquals(List.of("no ad network: no re-engagement for section section-7"), adRequests());

        // without the extra the service still starts, with no section
        app.sendBroadcast(new Intent(app, ReEngagement.class));
        idle();
        // getNextStartedService now returns the service from the second broadcast, since the first
        // was already taken off the list.
        assertEquals(null, shadowOf(app).getNextStartedService().getStringExtra(""));
    }

    @Test
    public void reEngagementActivityFinishesWhenNoAdComes() throws Exception {
        Intent intent = new Intent(app, ReEngagementActivity.class).putExtra("", "section-7");
        Activity activity = Robolectric.buildActivity(ReEngagementActivity.class, intent).create().get();
        assertEquals(List.of("no ad network: no ad for section section-7"), adRequests());
        // When no ad comes, the activity finishes itself at once.
        assertTrue(activity.isFinishing());
        assertFalse(dialog().isShowing());
    }
}
