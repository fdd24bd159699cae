/*
 * Robolectric tests of ReportClient's HTTP and parameter helpers. The GET tests cover the _support
 * pair and percent-encoding; the POST tests cover JSON bodies, where one event type gets array
 * text embedded unquoted. Other tests cover the mapping of a refused connection to status 0,
 * common parameters, in-URL parameter replacement, removal of excluded keys, and IdentityHolder's
 * fallback to empty strings. setUp resets SDK state and gets the singleton with the application
 * context, which buildCommonParams needs.
 */
package com.cyvenor.data.aphone.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvenor.data.aphone.SdkTestSupport;
import com.cyvenor.data.aphone.core.api.IdentitySource;
import com.cyvenor.data.aphone.core.constants.EventContants;
import com.cyvenor.data.aphone.core.identity.IdentityHolder;
import com.cyvenor.data.aphone.upload.response.HttpResponse;
import com.hunantv.imgo.util.AppInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ReportClientTest {

    private final MockWebServer server = new MockWebServer();
    private ReportClient client;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        Context context = RuntimeEnvironment.getApplication();
        // Without a client made with a context since the last reset, buildCommonParams gives null,
        // as the test at the end of the common-params checks shows.
        client = ReportClient.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void getSendsSupportAndEncodedParamsAndReadsBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", "a b&c");

        HttpResponse response = client.requestGet(server.url("/get").toString(), "pv", "pv", params);

        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // _support comes before the caller's params. A space is encoded as %20, not +, and & as
        // %26, so "a b&c" becomes a%20b%26c.
        assertEquals("/get?_support=10100001&name=a%20b%26c", request.getPath());
        assertEquals(200, response.statusCode);
        // resultCode is read from the body's code field, here 0.
        assertEquals(0, response.resultCode);
        assertEquals("{\"code\":0}", response.data);
    }

    @Test
    public void postSendsJsonWithArrayTextUnquotedForListEvents() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("list", "[{\"a\":1}]");
        String url = server.url("/post").toString();

        // With the EVENT_APPLS event id, the list value is written into the JSON as a raw array;
        // with any other id, the same text is written as an escaped string.
        client.requestPost(url, EventContants.EventType.EVENT_APPLS.getEventId(), "b", params);
        HttpResponse response = client.requestPost(url, "other", "b", params);

        assertEquals("{\"list\":[{\"a\":1}]}", server.takeRequest().getBody().readUtf8());
        assertEquals("{\"list\":\"[{\\\"a\\\":1}]\"}", server.takeRequest().getBody().readUtf8());
        assertEquals(200, response.statusCode);
    }

    @Test
    public void refusedConnectionGivesStatusZero() throws Exception {
        // The server is started and then shut down so that the URL points at a port that refuses
        // connections.
        server.start();
        String url = server.url("/gone").toString();
        server.shutdown();

        HttpResponse response = client.requestGet(url, "pv", "pv", new HashMap<String, String>());

        assertEquals(0, response.statusCode);
        // With no HTTP response at all, the client reports status 0 and result code -1.
        assertEquals(-1, response.resultCode);
    }

    @Test
    public void commonParamsCarrySetValuesAndDeviceFields() {
        // Only the first four arguments are checked below, as guid, sid, ch and p2p.
        client.setCommonParams("g1", "s1", "c1", "p1", "u1", "e1", "e2");

        Map<String, String> params = ReportClient.buildCommonParams();

        assertEquals("g1", params.get("guid"));
        assertEquals("s1", params.get("sid"));
        assertEquals("c1", params.get("ch"));
        assertEquals("p1", params.get("p2p"));
        assertEquals(AppInfoUtil.getUuid(), params.get("uuid"));
        assertEquals(AppInfoUtil.getDeviceId(), params.get("did"));
        assertEquals("0", params.get("net"));
        // Only the length of time is checked, since its value changes on every run.
        assertEquals(14, params.get("time").length());
        assertTrue(params.containsKey("mf") && params.containsKey("mod") && params.containsKey("bdsv"));
        assertFalse(params.containsKey(""));
    }

    @Test
    public void commonParamsAreNullBeforeAnyClientWithContext() throws Exception {
        // The second reset clears the context that setUp's getInstance gave.
        SdkTestSupport.reset();

        assertNull(ReportClient.buildCommonParams());
    }

    @Test
    public void appendParamAddsOrReplacesBeforeFragment() {
        // The pair goes before a fragment, an existing k is dropped and k=1 is appended at the
        // end, and a trailing & is removed. Keys match by whole name, so xk stays. An empty URL
        // comes back unchanged.
        assertEquals("a/p?k=1#f", client.appendParam("a/p#f", "k", "1"));
        assertEquals("a/p?x=2&k=1", client.appendParam("a/p?x=2", "k", "1"));
        assertEquals("a/p?x=2&k=1", client.appendParam("a/p?x=2&k=5", "k", "1"));
        assertEquals("a?x=2&k=1", client.appendParam("a?x=2&", "k", "1"));
        assertEquals("a?xk=2&k=1", client.appendParam("a?xk=2", "k", "1"));
        assertEquals("", client.appendParam("", "k", "1"));
    }

    @Test
    public void removeExcludedParamsDropsOnlyExcludedKeys() {
        HashMap<String, String> params = new HashMap<String, String>();
        for (String key : new String[]{"t", "av", "sv", "nt", "md", "tst", "act"}) {
            params.put(key, "1");
        }

        ReportClient.removeExcludedParams(params);

        // All six excluded keys, t, av, sv, nt, md and tst, are removed; only act survives.
        assertEquals(1, params.size());
        assertEquals("1", params.get("act"));
    }

    @Test
    public void identityHolderGivesDelegateValuesOrEmpty() {
        IdentityHolder holder = new IdentityHolder();
        // With no delegate set, the holder gives an empty string.
        assertEquals("", holder.getFirstValue());

        holder.setDelegate(new IdentitySource() {
            @Override
            public String getFirstValue() {
                return "first";
            }

            @Override
            public String getSecondValue() {
                return null;
            }
        });

        assertEquals("first", holder.getFirstValue());
        // A delegate that returns null also gives an empty string.
        assertEquals("", holder.getSecondValue());
    }
}
