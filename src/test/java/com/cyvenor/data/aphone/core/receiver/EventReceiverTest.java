/*
 * Checks the receivers end to end under Robolectric. Each test resets the SDK, points every
 * address at a mock server, calls init and sets the common parameters, then sends broadcasts and
 * inspects what the server received. The tests cover routing by action, new-session reports, end
 * heartbeats, buffer filtering, heartbeat counts and offline storage. Reports are posted from
 * background threads in no fixed order, so results are sorted before they are compared.
 */
package com.cyvenor.data.aphone.core.receiver;

import static com.cyvenor.data.aphone.SdkTestSupport.broadcast;
import static com.cyvenor.data.aphone.SdkTestSupport.idle;
import static com.cyvenor.data.aphone.SdkTestSupport.nextBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.cyvenor.data.aphone.BigDataSdk;
import com.cyvenor.data.aphone.SdkTestSupport;
import com.cyvenor.data.aphone.core.bean.EventBean;
import com.cyvenor.data.aphone.core.constants.UrlContants;
import com.cyvenor.data.aphone.core.db.DbHelper;
import com.cyvenor.data.aphone.core.db.DbTables;
import com.cyvenor.data.aphone.upload.ReportClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {

    /**
     * The player's broadcast action, and below it the extra name that carries its parameter map.
     */
    private static final String PLAYER = "mgtv.player.action.PLAYER_REPORT_EVENT";
    private static final String PLAYER_EXTRA = "EXTRA_REPORT_PARAMS";

    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // reset runs first, so init builds fresh singletons for this test.
        SdkTestSupport.reset();
        server = SdkTestSupport.startServer();
        UrlContants.playerUrl = server.url("/player").toString();
        UrlContants.drmUrl = server.url("/drm").toString();
        UrlContants.crashUrl = server.url("/crash").toString();
        UrlContants.clickUrl = server.url("/click").toString();
        context = RuntimeEnvironment.getApplication();
        BigDataSdk.init(context);
        // The tests expect these values back in request bodies under guid, sid, ch and p2p.
        ReportClient.getInstance(context).setCommonParams("guid1", "sid1", "ch1", "p2p1", "", "", "");
    }

    @After
    public void tearDown() throws Exception {
        // Each test starts its own server, and shutting it down frees the port.
        server.shutdown();
    }

    private void player(String... keyValues) {
        broadcast(context, PLAYER, PLAYER_EXTRA, keyValues);
    }

    /**
     * The next reports, each as act plus heartbeat type and index or buffer index, sorted;
     * then checks that no other comes.
     */
    private List<String> nextReports(int count) throws Exception {
        // Delivers the queued broadcasts before any request is awaited.
        idle();
        List<String> reports = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // Waits up to five seconds per report; if none arrives, body is null and the next line
            // fails with NullPointerException rather than an assertion.
            JSONObject body = nextBody(server, 5000);
            assertEquals("guid1", body.getString("guid"));
            // Each report becomes one string: act followed by hb_type, hb_index and buffer_index,
            // each empty when absent; e.g. act hb with type 3 and index 0 gives hb30.
            reports.add(body.getString("act") + body.optString("hb_type") + body.optString("hb_index")
                    + body.optString("buffer_index"));
        }
        // Silence for 300 ms shows that no extra report was sent; with count 0 this is the only
        // check.
        assertNull(nextBody(server, 300));
        Collections.sort(reports);
        return reports;
    }

    @Test
    public void eachBroadcastReachesItsAddressWithItsAndCommonParams() throws Exception {
        // cid is expected to pass through to the body, and t to be removed.
        player("act", "pv", "cid", "7", "t", "1");
        player("act", "err", "code", "404");
        broadcast(context, "com.cyvenor.bigdata.action.DRM_EVENT", "EVENT_DRM_PARAMS", "act", "drm");
        broadcast(context, "com.cyvenor.bigdata.action.SO_CRASH_EVENT", "EVENT_SO_CRASH_PARAMS", "act", "crash");
        broadcast(context, "com.cyvenor.bigdata.action.CLICK_EVENT", "EVENT_CLICK_PARAMS", "act", "click");
        idle();

        List<String> received = new ArrayList<String>();
        // Five broadcasts must give exactly five requests, each arriving within five seconds.
        for (int i = 0; i < 5; i++) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            assertEquals("POST", request.getMethod());
            assertEquals("sid1", body.getString("sid"));
            assertEquals("ch1", body.getString("ch"));
            assertEquals("p2p1", body.getString("p2p"));
            received.add(request.getPath() + " " + body.getString("act"));
            // Only the pv body is checked for the kept cid and the removed t.
            if ("pv".equals(body.getString("act"))) {
                assertEquals("7", body.getString("cid"));
                assertFalse(body.has("t"));
            }
        }
        Collections.sort(received);
        // Sorting gives a fixed order to compare against, since the requests are posted
        // concurrently.
        assertEquals(Arrays.asList("/click click", "/crash crash", "/drm drm", "/player err", "/player pv"), received);
    }

    @Test
    public void vvReportsNewSessionOnlyWhenSessionChanges() throws Exception {
        // The first vv of session s1 is expected to give two reports with act vv; a repeated vv
        // for the same session gives only one.
        player("act", "vv", "video_type", "vod", "video_session", "s1");
        assertEquals(Arrays.asList("vv", "vv"), nextReports(2));

        player("act", "vv", "video_type", "vod", "video_session", "s1");
        assertEquals(Arrays.asList("vv"), nextReports(1));
    }

    @Test
    public void endSendsEndHeartbeatOnlyWithoutResolutionChange() throws Exception {
        // Starts session s1 so the end events below have a session to close.
        player("act", "vv", "video_type", "vod", "video_session", "s1");
        nextReports(2);

        // With resolution_change 1, only the end report is expected.
        player("act", "end", "video_type", "vod", "video_session", "s1", "resolution_change", "1");
        assertEquals(Arrays.asList("end"), nextReports(1));

        player("act", "end", "video_type", "vod", "video_session", "s1", "resolution_change", "0");
        // With resolution_change 0, an extra report follows with act end, hb_type 2 and hb_index
        // 0.
        assertEquals(Arrays.asList("end", "end20"), nextReports(2));
    }

    @Test
    public void bufferIsReportedOnlyForFirstBufferOfOnDemandVideo() throws Exception {
        // buffer_type 2 on vod and any buffer on live video are expected to be dropped; the two
        // vod type-1 buffers are reported with buffer_index 0 and 1.
        player("act", "buffer", "video_type", "vod", "buffer_type", "2");
        player("act", "buffer", "video_type", "live", "buffer_type", "1");
        player("act", "buffer", "video_type", "vod", "buffer_type", "1");
        player("act", "buffer", "video_type", "vod", "buffer_type", "1");

        assertEquals(Arrays.asList("buffer0", "buffer1"), nextReports(2));
    }

    @Test
    public void heartbeatsAreReportedAtTheirCounts() throws Exception {
        player("act", "vv", "video_type", "vod", "video_session", "s1");
        nextReports(2);

        // Running total of heartbeat broadcasts in the session, kept across the outer loop.
        int count = 0;
        // Cumulative counts at which one report is expected, paired by position with expected: the
        // 15th heartbeat gives type 3 index 0, the 45th type 4 index 1, the 60th type 5 index 2
        // and the 180th type 6 index 3. Heartbeats in between must produce nothing.
        int[] reportAt = {15, 45, 60, 180};
        String[] expected = {"hb30", "hb41", "hb52", "hb63"};
        for (int i = 0; i < reportAt.length; i++) {
            while (count < reportAt[i]) {
                player("act", "hb", "video_type", "vod", "video_session", "s1");
                count++;
            }
            assertEquals(Arrays.asList(expected[i]), nextReports(1));
        }
    }

    @Test
    public void reportWithoutNetworkIsKeptInsteadOfSent() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetUtil reports no connection, so send stores the click instead
        // of posting it.
        shadowOf(manager).setActiveNetworkInfo(null);

        broadcast(context, "com.cyvenor.bigdata.action.CLICK_EVENT", "EVENT_CLICK_PARAMS", "act", "click");
        // Zero reports are expected, so only the 300 ms silence check runs.
        nextReports(0);

        // The click is expected as exactly one row in the offline table, holding the click
        // address, with its act inside the stored JSON params.
        List<EventBean> kept = DbHelper.queryAllEvents(context, DbTables.OFFLINE_TABLE);
        assertEquals(1, kept.size());
        assertEquals(UrlContants.clickUrl, kept.get(0).url);
        assertEquals("click", new JSONObject(kept.get(0).params).getString("act"));
    }
}
