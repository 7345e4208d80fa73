/*
 * Robolectric tests that drive the suggestion API client against the local AdServer from
 * GameHarness and gather every callback result in one blocking queue, so each test can wait on the
 * test thread for answers. The tests check four things. A 401 must lead to one token fetch and one
 * resend that carries the new bearer header. Several concurrent 401s must all be answered. Query,
 * form and JSON parameters must reach the server encoded as expected. With no active network the
 * client must report failure without sending anything.
 */
package ir.tapsell.sdk.network.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import adserver.AdServer;
import ir.tapsell.sdk.GameHarness;
import ir.tapsell.sdk.Preferences;
import ir.tapsell.sdk.network.model.CachingStrategy;
import ir.tapsell.sdk.network.model.SuggestionResponse;
import ir.tapsell.sdk.network.queue.ApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SuggestionApiTest {
    /**
     * Every callback this class makes shares this queue. A success adds the response and a failure
     * adds the throwable, so a test tells them apart by type after take or poll. take blocks
     * without a limit, so a missing answer hangs the test instead of failing it.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    private <T> Callback<T> callback() {
        return new Callback<T>() {
            @Override
            public void onSuccess(T response) {
                answers.add(response);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                answers.add(throwable);
            }

            // onFinish adds nothing, so only onSuccess or onFailure puts an entry in the queue.
            @Override
            public void onFinish() {
            }
        };
    }

    @Test
    public void a401FetchesATokenAndResendsOnce() throws Exception {
        GameHarness harness = new GameHarness(true);
        SuggestionApi.fetchSuggestions(harness.game, this.<SuggestionResponse>callback(), Collections.singletonMap("zoneId", "rewarded-video"));
        // If the answer was a failure's throwable, the cast throws ClassCastException, so a failed
        // fetch shows up as a test error here.
        SuggestionResponse response = (SuggestionResponse) answers.take();
        assertEquals(harness.server.baseUrl() + "/videos/reef-racers.mp4", response.getSuggestions().get(0).getCreative().getVideoUrl());
        assertEquals(1, (int) response.getSuggestions().get(0).getTracker().getType());
        // The expected order is the first POST refused with 401, then a token fetch, then exactly
        // one resend. A second resend or a second token call would change this string.
        assertEquals("[POST /suggestions/, GET /token/?, POST /suggestions/]",
                harness.server.received.stream().map(r -> r.method + " " + r.path).toList().toString());
        String token = Preferences.getInstance().getAccessToken(harness.game);
        // The resend must carry the token the SDK stored in Preferences, prefixed with lower-case
        // "bearer ", which is the prefix AdServer strips before it looks the token up in its set.
        assertEquals("bearer " + token, harness.server.received.get(2).headers.get("authorization"));
        assertEquals("3.0.19", harness.server.received.get(2).headers.get("sdk-version"));
    }

    @Test
    public void concurrent401sAndAFailedResendAreAnswered() throws Exception {
        GameHarness harness = new GameHarness(true);
        // None of these five fetches starts with a token, so each may get a 401. The loop below
        // expects five successful answers and waits up to 20 seconds for each one.
        for (int i = 0; i < 5; i++) {
            SuggestionApi.fetchSuggestions(harness.game, this.<SuggestionResponse>callback(), Collections.singletonMap("zoneId", "rewarded-video"));
        }
        for (int i = 0; i < 5; i++) {
            Object answer = answers.poll(20, TimeUnit.SECONDS);
            // A throwable answer fails the cast. A timed-out poll gives null, which fails on
            // getSuggestions. The message carries the answer's text for the case where the
            // suggestion list itself is null.
            assertNotNull(String.valueOf(answer), ((SuggestionResponse) answer).getSuggestions());
        }

        // Starting and at once stopping a server gives a base URL whose port has nothing
        // listening, so the resend that follows the 401 below cannot connect.
        AdServer gone = AdServer.start(0, "stubs/ads.json");
        gone.stop();
        // Calling onResponse(401) directly skips the first request and exercises only the resend
        // path. The test expects that resend's connection failure to reach the callback as an
        // IOException.
        new ApiCallback<>(false, harness.game, gone.baseUrl() + "/suggestions/", null, "{}", HttpMethod.POST_JSON,
                this.<SuggestionResponse>callback(), SuggestionResponse.class).onResponse(401, "{}");
        assertTrue(answers.take() instanceof IOException);
    }

    @Test
    public void getAndFormRequestsCarryTheirParameters() throws Exception {
        GameHarness harness = new GameHarness(true);
        SuggestionApi.fetchCachingStrategy(harness.game, "rewarded-video", 1, 2, this.<CachingStrategy>callback());
        assertTrue(answers.take() instanceof CachingStrategy);
        // AdServer records the request URI with its query, so path holds the zone id and both
        // counts that the caching-strategy call is expected to send.
        String query = harness.request("/strategies/caching").path;
        assertTrue(query, query.contains("doneCount=1") && query.contains("doingCount=2") && query.contains("zoneId=rewarded-video"));

        HttpResponse form = SuggestionApi.sendRequest(harness.game, new ApiRequest(0, harness.server.baseUrl() + "/common/send-crash",
                Collections.singletonMap("note", "a b&c"), null, HttpMethod.POST_URLENCODED, false));
        assertTrue(form.isSuccessful());
        AdServer.Received received = harness.request("/common/send-crash");
        // Form encoding turns the space into + and the ampersand into %26, so the value cannot
        // split into a second field.
        assertEquals("note=a+b%26c", received.body);
        assertEquals("application/x-www-form-urlencoded", received.headers.get("content-type"));

        SuggestionApi.sendTrackerDone(harness.game, new SuggestionDoneCallStateListener() {
            @Override
            public void onSuccess() {
                answers.add("done");
            }

            @Override
            public void onFailure(Exception exception) {
                answers.add(exception);
            }
        }, Collections.singletonMap("suggestionId", "s"));
        assertEquals("done", answers.take());
        // The tracker report is expected as a JSON object built from the given map.
        assertEquals("{\"suggestionId\":\"s\"}", harness.request("/suggestions/tracker/done/").body);
    }

    @Test
    public void withoutANetworkNothingIsSent() throws Exception {
        GameHarness harness = new GameHarness(true);
        ConnectivityManager connectivity = (ConnectivityManager) harness.game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info set, the three calls below must all fail locally. The final
        // count of zero received requests proves that none of them reached the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HttpResponse offline = SuggestionApi.sendRequest(harness.game, new ApiRequest(0, harness.server.baseUrl() + "/common/send-crash",
                null, "{}", HttpMethod.POST_JSON, false));
        assertFalse(offline.isSuccessful());
        assertNotNull(offline.getError());
        // A null parameter map is passed here. Only the type of the answer is checked, so it needs
        // to be some Throwable and not a response.
        SuggestionApi.fetchSuggestions(harness.game, this.<SuggestionResponse>callback(), null);
        assertTrue(answers.take() instanceof Throwable);
        // A null request must also give an unsuccessful response instead of throwing.
        assertFalse(SuggestionApi.sendRequest(harness.game, null).isSuccessful());
        assertEquals(0, harness.server.received.size());
    }
}
