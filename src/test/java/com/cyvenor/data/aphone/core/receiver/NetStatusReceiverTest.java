/*
 * Robolectric tests that fire the connectivity-change broadcast and check how reports stored in
 * the pending, offline and offline-heartbeat tables are sent again to a MockWebServer. They also
 * check that rows whose upload succeeds are deleted, and that rows whose upload fails, is not
 * reached or finds no active network stay stored. Each test resets SDK state and calls
 * BigDataSdk.init in setUp. networkChanged delivers the broadcast and drains the main looper. next
 * waits up to five seconds for a request and gives null on timeout.
 */
package com.cyvenor.data.aphone.core.receiver;

import static com.cyvenor.data.aphone.SdkTestSupport.broadcast;
import static com.cyvenor.data.aphone.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvenor.data.aphone.BigDataSdk;
import com.cyvenor.data.aphone.SdkTestSupport;
import com.cyvenor.data.aphone.core.bean.EventBean;
import com.cyvenor.data.aphone.core.bean.OffLineHbBean;
import com.cyvenor.data.aphone.core.constants.UrlContants;
import com.cyvenor.data.aphone.core.db.DbHelper;
import com.cyvenor.data.aphone.core.db.DbTables;
import com.cyvenor.data.aphone.core.util.EventStore;
import com.cyvenor.data.aphone.upload.ReportClient;

import org.json.JSONArray;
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
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetStatusReceiverTest {

    /**
     * Its first url call starts it, so each test's server runs only if that test asks for a URL;
     * tearDown shuts it down either way.
     */
    private final MockWebServer server = new MockWebServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The reset comes before init so that every test begins from SdkTestSupport's reset state,
        // not from rows or static URLs left by an earlier test.
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        BigDataSdk.init(context);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void networkChanged() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle only runs the work queued on the main looper, so the receiver reacts before the
        // test goes on; the uploads may finish later, which is why callers wait through next or
        // poll.
        idle();
    }

    private RecordedRequest next() throws Exception {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void failedPostsOfOneKindAreSentAgainAsOneArray() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse());
        String url = server.url("/player").toString();
        for (String act : new String[]{"pv", "vv"}) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("act", act);
            assertEquals(500, new ReportClient().requestPost(url, "pv", "pv", params).statusCode);
        }
        // These two calls take the failed requests off the server's queue, so the next call at the
        // body read returns the resend.
        next();
        next();

        networkChanged();

        JSONArray body = new JSONArray(next().getBody().readUtf8());
        assertEquals("pv", body.getJSONObject(0).getString("act"));
        assertEquals("vv", body.getJSONObject(1).getString("act"));
        assertTrue(DbHelper.queryAllEvents(context, DbTables.PENDING_TABLE).isEmpty());
    }

    @Test
    public void keptGetIsSentAgainWithItsParamsInTheQuery() throws Exception {
        server.enqueue(new MockResponse());
        EventBean bean = new EventBean();
        bean.url = server.url("/get").toString();
        bean.method = "GET";
        bean.bid = "b";
        bean.eventId = "e";
        // The params are stored as JSON text. On resend they become query pairs after _support,
        // giving /get?_support=10100001&cid=7.
        bean.params = "{\"cid\":\"7\"}";
        EventStore.saveEvent(context, bean, DbTables.PENDING_TABLE);

        networkChanged();

        assertEquals("/get?_support=10100001&cid=7", next().getPath());
    }

    @Test
    public void reportsKeptOfflineArePostedWhenTheNetworkReturns() throws Exception {
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse());
        }
        UrlContants.playerUrl = server.url("/player").toString();
        UrlContants.clickUrl = server.url("/click").toString();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so that it can be restored later to simulate the
        // network coming back.
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network makes the reports below count as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        broadcast(context, "com.cyvenor.bigdata.action.CLICK_EVENT", "EVENT_CLICK_PARAMS", "act", "click");
        broadcast(context, "mgtv.player.action.PLAYER_REPORT_EVENT", "EXTRA_REPORT_PARAMS",
                "act", "vv", "video_type", "vod", "video_session", "s1");
        for (int i = 0; i < 15; i++) {
            broadcast(context, "mgtv.player.action.PLAYER_REPORT_EVENT", "EXTRA_REPORT_PARAMS",
                    "act", "hb", "video_type", "vod", "video_session", "s1");
        }
        idle();
        // Seventeen broadcasts, one click, one vv and fifteen hb, leave only three rows in the
        // offline table.
        assertEquals(3, DbHelper.queryAllEvents(context, DbTables.OFFLINE_TABLE).size());

        shadowOf(manager).setActiveNetworkInfo(network);
        networkChanged();

        List<String> received = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            RecordedRequest request = next();
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            // optString gives an empty string when hb_type is missing, so only the heartbeat
            // upload gets a suffix, as in "/player hb3".
            received.add(request.getPath() + " " + body.getString("act") + body.optString("hb_type"));
        }
        // Sorting makes the check independent of the order in which the uploads reach the server.
        Collections.sort(received);
        assertEquals(Arrays.asList("/click click", "/player hb3", "/player vv", "/player vv"), received);
        assertTrue(DbHelper.queryOfflineHeartbeats(context, DbTables.OFLHB_TABLE, null, null).isEmpty());
        // No fifth request within 300 ms shows that nothing was sent twice.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void uploadsThatFailOrAreNotSentYetAreKept() throws Exception {
        for (int i = 0; i < 100; i++) {
            server.enqueue(new MockResponse());
        }
        // The server is started only to get a port and then shut down, so uploads to downUrl meet
        // a refused connection.
        MockWebServer down = new MockWebServer();
        down.start();
        String downUrl = down.url("/player").toString();
        down.shutdown();
        EventBean event = new EventBean();
        event.url = downUrl;
        event.method = "POST";
        event.bid = "vv";
        event.eventId = "vv";
        event.params = "{}";
        EventStore.saveEvent(context, event, DbTables.PENDING_TABLE);
        // There are 102 heartbeats. Index 0 goes to the dead URL and indexes 1 to 101 to the live
        // server.
        for (int i = 0; i < 102; i++) {
            OffLineHbBean heartbeat = new OffLineHbBean();
            heartbeat.url = i == 0 ? downUrl : server.url("/player").toString();
            heartbeat.eventId = "hb";
            heartbeat.bid = "hb";
            heartbeat.params = "{\"hb_index\":\"" + i + "\"}";
            EventStore.saveEvent(context, heartbeat, DbTables.OFLHB_TABLE);
        }

        networkChanged();

        // The test expects exactly 100 uploads to arrive: heartbeat 101 is not sent in this pass,
        // and heartbeat 0 and the pending event fail.
        for (int i = 0; i < 100; i++) {
            next();
        }
        List<OffLineHbBean> heartbeats = new ArrayList<OffLineHbBean>();
        List<EventBean> pending = new ArrayList<EventBean>();
        // The deletions happen after the responses, off the test thread. The loop polls every 100
        // ms for up to five seconds until two heartbeats and one pending row remain.
        for (int i = 0; i < 50 && (heartbeats.size() < 2 || pending.isEmpty()); i++) {
            Thread.sleep(100);
            heartbeats = DbHelper.queryOfflineHeartbeats(context, DbTables.OFLHB_TABLE, null, null);
            pending = DbHelper.queryAllEvents(context, DbTables.PENDING_TABLE);
        }
        assertEquals(2, heartbeats.size());
        assertEquals("{\"hb_index\":\"101\"}", heartbeats.get(0).params);
        // The rows left are heartbeat 101, which was never sent, and heartbeat 0, whose upload
        // failed, in that order.
        assertEquals("{\"hb_index\":\"0\"}", heartbeats.get(1).params);
        assertEquals(1, pending.size());
        assertEquals(downUrl, pending.get(0).url);
        assertEquals(100, server.getRequestCount());
    }

    @Test
    public void nothingIsSentOrClearedWithoutActiveNetwork() throws Exception {
        EventBean bean = new EventBean();
        bean.url = server.url("/player").toString();
        bean.method = "POST";
        bean.params = "{}";
        // This row has no bid or event id; it only has to exist so that the test can show it is
        // neither sent nor deleted.
        EventStore.saveEvent(context, bean, DbTables.OFFLINE_TABLE);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        networkChanged();

        assertEquals(0, server.getRequestCount());
        assertEquals(1, DbHelper.queryAllEvents(context, DbTables.OFFLINE_TABLE).size());
    }
}
