/*
 * Runs a short playback the way a host app would, under Robolectric. It points the player and
 * click addresses at a local mock server, starts the SDK and sets the common parameters. It then
 * sends player broadcasts for pv, vv, one buffer, fifteen heartbeats and end, plus one click.
 * After running the main looper, it prints each request the server received until none arrives for
 * two seconds.
 */
package com.cyvenor.data.aphone;

import android.content.Context;

import com.cyvenor.data.aphone.core.constants.UrlContants;
import com.cyvenor.data.aphone.upload.ReportClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Does a host app's part: starts the SDK, plays one short on-demand video, clicks once, and
 * prints what the report server received. Run: mvn -B -q test -Dtest=PlaybackExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {

    private Context context;

    @Test
    public void playAndClick() throws Exception {
        MockWebServer server = SdkTestSupport.startServer();
        UrlContants.playerUrl = server.url("/player").toString();
        UrlContants.clickUrl = server.url("/click").toString();
        context = RuntimeEnvironment.getApplication();

        BigDataSdk.init(context);
        // Common parameters are set after init and before any broadcast, so every report carries
        // them.
        ReportClient.getInstance(context).setCommonParams("guid-1", "sid-1", "channel-1", "1", "", "", "");

        play("act", "pv", "cid", "100");
        play("act", "vv", "video_type", "vod", "video_session", "session-1", "vid", "200");
        play("act", "buffer", "video_type", "vod", "buffer_type", "1");
        // Fifteen heartbeats are sent because the receiver tests expect the fifteenth to be the
        // first that produces a heartbeat report.
        for (int i = 0; i < 15; i++) {
            play("act", "hb", "video_type", "vod", "video_session", "session-1");
        }
        play("act", "end", "video_type", "vod", "video_session", "session-1", "resolution_change", "0");
        SdkTestSupport.broadcast(context, "com.cyvenor.bigdata.action.CLICK_EVENT", "EVENT_CLICK_PARAMS", "act", "click", "button", "play");
        // Broadcasts wait on the main looper until idle delivers them; the posts then run on
        // background threads, which is why the reads below are timed.
        SdkTestSupport.idle();

        RecordedRequest request;
        // The loop ends once two seconds pass with no new request.
        while ((request = server.takeRequest(2, TimeUnit.SECONDS)) != null) {
            System.out.println(request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
        }
        server.shutdown();
    }

    /**
     * Consecutive arguments are read as key and value pairs that form the player's parameter map.
     */
    private void play(String... keyValues) {
        SdkTestSupport.broadcast(context, "mgtv.player.action.PLAYER_REPORT_EVENT", "EXTRA_REPORT_PARAMS", keyValues);
    }
}
