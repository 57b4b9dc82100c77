/*
 * Tests a keyword POI query for hotels around one point in Dalian, answered online by the shared
 * search server and offline by the local engine, plus two helpers the query relies on.
 * hotelsInDalian builds every request with the same city, location, keyword and page size of 10.
 * Its listener feeds each answer into the results queue, and next() takes them out in arrival
 * order, so each test reads its answers one at a time.
 */
package com.ellaza.android.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.ellaza.android.query.bean.DistrictSwapResult;
import com.ellaza.android.query.bean.NetMode;
import com.ellaza.android.query.bean.request.NormalQueryRequest;
import com.ellaza.android.query.bean.response.NormalQueryResponse;
import com.ellaza.android.query.util.Tool;
import com.ellaza.poiquery.PoiSearchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NormalQueryRequestTest {
    /**
     * Responses arrive on the listener's thread, so they go through a blocking queue and the test
     * thread waits on them instead of on shared fields.
     */
    private final LinkedBlockingQueue<NormalQueryResponse> results = new LinkedBlockingQueue<NormalQueryResponse>();

    @Before
    public void startServer() throws Exception {
        // The shared search server is started before every test, because the online cases expect
        // it to answer.
        PoiSearchServer.startShared();
    }

    /** Twelve hotels in Dalian: 10 on page 1, nearest first, and 2 on page 2. */
    private NormalQueryRequest hotelsInDalian(NetMode netMode) {
        NormalQueryRequest request = new NormalQueryRequest(RuntimeEnvironment.getApplication());
        request.setNetMode(netMode);
        request.setCity("大连市");
        request.setCityCode(602); // the offline engine takes the WorldManager id of 大连市
        request.setCityCodeOnline(210200);
        request.setLocation(new Point(12151365, 3884781));
        request.setKeywords("酒店");
        request.setPageSize(10);
        request.setAllowParticipate(false);
        // Every answer is cast to NormalQueryResponse and queued, whichever page it belongs to.
        request.setQueryListener(obj -> results.add((NormalQueryResponse) obj));
        return request;
    }

    private NormalQueryResponse next() throws InterruptedException {
        // poll returns null after 10 seconds without an answer, so a query that never calls back
        // fails with "no answer" instead of hanging.
        NormalQueryResponse response = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer", response != null);
        return response;
    }

    @Test
    public void onlineKeywordQueryIsAnsweredByTheSearchServerPageByPage() throws Exception {
        NormalQueryRequest request = hotelsInDalian(NetMode.ONLINE_FIRST);
        request.execute();
        NormalQueryResponse first = next();
        assertTrue(first.isOnline());
        assertEquals(NormalQueryResponse.STATUS_CODE_SUCCEED, first.getStatusCode());
        assertEquals(10, first.getPois().size());
        assertEquals("7天连锁酒店(软件园店)", first.getPois().get(0).getName());
        // Twelve hotels at 10 per page make 2 pages.
        assertEquals(2, first.getPageNumInfo().getPageCount());

        // nextPage returns true while a later page exists and delivers that page through the same
        // listener, so next() picks it up.
        assertTrue(request.nextPage());
        NormalQueryResponse second = next();
        assertEquals(2, second.getPageNumInfo().getPageNum());
        assertEquals(2, second.getPois().size());
        // Page 2 is the last of 2, so nextPage returns false and no further answer is queued.
        assertFalse(request.nextPage());
    }

    @Test
    public void offlineFirstQueryIsAnsweredByTheOfflineEngine() throws Exception {
        hotelsInDalian(NetMode.OFFLINE_FIRST).execute();
        NormalQueryResponse response = next();
        assertFalse(response.isOnline());
        assertEquals(NormalQueryResponse.STATUS_CODE_SUCCEED, response.getStatusCode());
        // The offline answer holds all 12 hotels in one response even though the page size is 10,
        // with the nearest one first as online.
        assertEquals(12, response.getPois().size());
        assertEquals("7天连锁酒店(软件园店)", response.getPois().get(0).getName());
    }

    /** A district's centre "lon,lat" is a map point with x the longitude, as its border's corners are. */
    @Test
    public void districtCentreHasTheLongitudeAsX() {
        DistrictSwapResult district = new DistrictSwapResult();
        district.setCenterPoint("12264821,4161269");
        // The delta of 0 requires the coordinates to be exact, not just close.
        assertEquals(12264821f, district.getCenterPoint().x, 0f);
        assertEquals(4161269f, district.getCenterPoint().y, 0f);
    }

    /** Each reserved character of a keyword is escaped once, a percent sign among them. */
    @Test
    public void characterFilterEscapesEachCharacterOnce() {
        // Each of '+', '/', '?' and '%' becomes its escape (%2B, %2F, %3F, %25); the absence of
        // "%252B" and similar shows the '%' of an escape already written is not escaped a second
        // time.
        assertEquals("a%2Bb%2Fc%3Fd%25", Tool.characterFilter("a+b/c?d%"));
    }
}
