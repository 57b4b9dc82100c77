/*
 * Runs MainActivity under Robolectric against the shared PoiSearchServer, clicks the query demo
 * button and checks that the server recorded a keyword search for city 210200.
 */
package com.ellaza.android.query;

import static org.junit.Assert.assertTrue;

import com.ellaza.poiquery.PoiSearchServer;
import com.qualatra.uie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainActivityTest {

    @Test
    public void buttonRunsKeywordQueryOnTheSearchServer() throws Exception {
        PoiSearchServer server = PoiSearchServer.startShared();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.query_demo_btn).performClick();

        // The keyword is matched in its percent-encoded form, as it appears in the request's query
        // string.
        String hotels = "keywords=%E9%85%92%E5%BA%97";
        boolean served = false;
        // Polls up to 100 times at 50 ms intervals, about five seconds, because the request is
        // served on another thread; it stops at the first matching request.
        for (int i = 0; i < 100 && !served; i++) {
            Thread.sleep(50);
            for (String request : server.served.toArray(new String[0])) {
                served |= request.startsWith("/search2015/search?") && request.contains(hotels)
                        && request.contains("city=210200");
            }
        }
        // On failure, the message lists every request the server recorded.
        assertTrue(server.served.toString(), served);
    }
}
