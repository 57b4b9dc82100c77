/*
 * Checks that a suggestion request with keywords and a location but no city still reaches the
 * shared POI search server and returns online results. The request hands its answer to the query
 * listener, which puts it on a blocking queue, so the test thread waits on that queue instead of
 * idling a looper.
 */
package com.ellaza.android.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellaza.android.query.bean.NetMode;
import com.ellaza.android.query.bean.SuggestPoi;
import com.ellaza.android.query.bean.request.SuggestRequest;
import com.ellaza.android.query.bean.response.QueryResponse;
import com.ellaza.android.query.bean.response.SuggestQueryResponse;
import com.ellaza.poiquery.PoiSearchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SuggestRequestTest {

    /** No city is given: city may be null, so neither the keyword nor the suggest URL may throw for it. */
    @Test
    public void suggestionsWithoutCityComeFromTheSearchServer() throws Exception {
        // The shared search server is started before execute() so the ONLINE_FIRST request has
        // something to answer it.
        PoiSearchServer.startShared();
        LinkedBlockingQueue<QueryResponse> results = new LinkedBlockingQueue<QueryResponse>();
        SuggestRequest request = new SuggestRequest(RuntimeEnvironment.getApplication());
        request.setNetMode(NetMode.ONLINE_FIRST);
        request.setKeywords("大连");
        request.setLocation("121.51365,38.84781");
        // results::add may run on whatever thread delivers the answer, and LinkedBlockingQueue
        // makes that hand-off thread-safe.
        request.setQueryListener(results::add);
        request.execute();

        // If no answer arrives within 10 seconds, poll returns null, and the next line then fails
        // with a NullPointerException rather than an assertion message.
        SuggestQueryResponse response = (SuggestQueryResponse) results.poll(10, TimeUnit.SECONDS);
        assertEquals(200, response.getStatusCode());
        assertTrue(response.isOnline());
        assertEquals(8, response.getSuggestPois().size());
        for (SuggestPoi poi : response.getSuggestPois()) {
            // The name is the assertion message, so a failing suggestion shows which POI broke the
            // prefix rule.
            assertTrue(poi.getName(), poi.getName().startsWith("大连"));
        }
    }
}
