/*
 * Test helpers. reset clears the SDK's static singletons through reflection and fixes the free
 * space. broadcast sends a key-value map as an Intent extra. startServer gives a mock report
 * server, idle delivers queued main-looper work, and nextBody reads one request body as JSON.
 * Tests call reset before init, so init builds new instances with the current test's context.
 */
package com.cyvenor.data.aphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.cyvenor.data.aphone.core.manager.SessionTracker;
import com.cyvenor.data.aphone.upload.ReportClient;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Robolectric keeps static fields between tests: this puts the SDK back to a process's start,
 * with 400 MB free on the data partition.
 */
public class SdkTestSupport {

    public static void reset() throws Exception {
        // The names must match the declared fields exactly; a renamed field makes getDeclaredField
        // throw NoSuchFieldException, and every test fails during setup.
        for (String name : new String[]{"instance", "appContext", "commonParams", "headerParams"}) {
            setStatic(ReportClient.class, name, null);
        }
        setStatic(SessionTracker.class, "instance", null);
        // Registers 100000 total, free and available blocks for the data directory, so DeviceInfo
        // reads a fixed free size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible allows a private static field to be written, and the null target is
        // accepted because the field is static.
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void broadcast(Context context, String action, String extra, String... keyValues) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Arguments are read in key and value pairs; an odd count makes the last key throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // The HashMap is added as a Serializable extra under the given name.
        context.sendBroadcast(new Intent(action).putExtra(extra, params));
    }

    /**
     * A report server that answers every request with 200.
     */
    public static MockWebServer startServer() throws Exception {
        MockWebServer server = new MockWebServer();
        // A dispatcher answers every request the same way, so any number of requests is served
        // without queueing responses.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("ok");
            }
        });
        server.start();
        return server;
    }

    /**
     * Runs the main looper, delayed posts included.
     */
    public static void idle() {
        // idleFor also moves the clock forward one second, so posts delayed by up to that much run
        // too.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * The next request's body as JSON, or null when none comes within the wait.
     */
    public static JSONObject nextBody(MockWebServer server, long millis) throws Exception {
        RecordedRequest request = server.takeRequest(millis, TimeUnit.MILLISECONDS);
        // Reading the body consumes it, and a body that is not JSON throws JSONException.
        return request == null ? null : new JSONObject(request.getBody().readUtf8());
    }
}
