/*
 * Drives the offline data page end to end. The city list is filled from the package list that
 * NaviDataManager reads, a tap on Beijing queues downloads against a loopback HttpServer, and file
 * lengths on disk and list rows track the progress. The server sends the first 1024 bytes of each
 * file and then holds every request on one shared latch. The test pauses Beijing while those
 * requests wait, marks its files to be cut and releases the latch, so the base data finishes and
 * Beijing's connections drop. A resume then fetches the rest with Range requests, and the test
 * checks the final sizes and the completion dialog.
 */
package com.qualatra.uie.map.view.page;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ellaza.mapdal.NaviDataEntity;
import com.ellaza.mapdal.NaviDataManager;
import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.offline.OfflineDataManager;
import com.qualatra.uie.offline.utils.Constants;
import com.qualatra.uie.offline.utils.DownUtils;
import com.qualatra.uie.tools.ButtonUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline data page: the package list from the data manager, a download from a stand-in server on loopback
 * with its progress, pause, resume and the completion dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadViewTest {

    /**
     * Bytes each file receives on its first request before the server waits; file lengths and
     * progress text are compared against it and its multiples.
     */
    private static final int FIRST_PART = 1024;

    /**
     * Polls the condition. Between tries it runs main looper tasks due within 100 ms of shadow
     * time and sleeps 10 ms of real time so the download threads can move on. It fails once 20
     * real seconds have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The files of navidata.txt by name, with their sizes. */
    private static Map<String, Integer> fileSizes() throws Exception {
        // Each non-comment line is split on commas, and its sixth field lists files as name:size
        // pairs joined by semicolons. For example, a field a.dat:10;b.dat:20 adds a.dat=10 and
        // b.dat=20. A name that appears twice keeps its last size.
        Map<String, Integer> sizes = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                NaviDataManager.class.getResourceAsStream("navidata.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#")) {
                    for (String file : line.split(",")[5].split(";")) {
                        sizes.put(file.split(":")[0], Integer.parseInt(file.split(":")[1]));
                    }
                }
            }
        }
        return sizes;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test(timeout = 90000)
    public void listsDownloadsWithProgressPausesAndResumes() throws Exception {
        // A first request of a file gets its first KB and then waits; a file in cut loses its connection
        // there, the others get the rest. A request with a Range gets the rest from that offset, as a 206.
        Map<String, Integer> sizes = fileSizes();
        // A concurrent set, because server handler threads read it while the test thread adds to
        // it.
        Set<String> cut = ConcurrentHashMap.newKeySet();
        // A single latch holds every first request after its first part, so all files stall at
        // FIRST_PART until the test counts it down.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which getAddress reads back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/navidata/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/navidata/".length());
            // Strips every non-digit from the Range header, so bytes=1024- gives 1024. Every
            // request must carry a Range header, with 0 on a first request.
            int offset = Integer.parseInt(exchange.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""));
            // A response length of 0 selects chunked encoding, so the body can be sent in two
            // parts with a pause between them.
            exchange.sendResponseHeaders(offset == 0 ? 200 : 206, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (offset == 0) {
                    out.write(new byte[FIRST_PART]);
                    // Flushing pushes the first part to the client before blocking, so the file
                    // reaches FIRST_PART on disk while the request waits.
                    out.flush();
                    release.await(30, TimeUnit.SECONDS);
                    if (cut.contains(name)) {
                        // Returning closes the response after only the first part, so a cut file
                        // stops at FIRST_PART.
                        return;
                    }
                    // Continues from the end of the first part. A file listed as 8192 then gets
                    // 8192 - 1024 = 7168 more bytes.
                    offset = FIRST_PART;
                }
                out.write(new byte[sizes.get(name) - offset]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // A cached pool gives each waiting request its own thread; the default executor runs
        // handlers on one thread, so the first wait would block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Points NaviDataManager at the loopback server for the length of the test; the finally
        // block clears it.
        System.setProperty(NaviDataManager.URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/navidata/");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the data manager and the double-click guard are one per process: as on a fresh start
        OfflineDataManager.getInstance().setInit(false);
        ReflectionHelpers.setStaticField(ButtonUtils.class, "lastClickTime", 0L);
        try {
            MapActivity activity = StartApp.start();
            // Builds the settings view before its download entry is clicked.
            activity.settingView.initView();
            activity.findViewById(R.id.setting_download_rl).performClick();
            activity.findViewById(R.id.download_view_city_list_rb).performClick();
            ListView cities = activity.findViewById(R.id.download_view_city_list_lv);
            // Waits until at least two rows are laid out, because getChildAt(1) is read next.
            await(() -> cities.getChildCount() >= 2);
            // getCount counts adapter items, including rows that are not laid out.
            assertEquals(4, cities.getCount());
            assertEquals("北京市", text(cities.getChildAt(1), R.id.navi_data_entity_name_tv));
            // Beijing's row shows the sum of its two files, 8192 + 2048 = 10240 bytes, formatted
            // as the page formats sizes.
            assertEquals(DownUtils.downSizeFormat(8192 + 2048), text(cities.getChildAt(1), R.id.navi_data_entity_size_tv));

            // Beijing: the base data goes first, then Beijing's two files
            cities.getChildAt(1).findViewById(R.id.navi_data_entity_btn).performClick();
            ListView downloads = activity.findViewById(R.id.download_view_download_management_lv);
            File dir = new File(Constants.DOWNLOADPATH);
            // Beijing's progress row shows 2 * FIRST_PART because it adds up its two files, each
            // stalled at the first part.
            await(() -> new File(dir, "cn.base.dat").length() == FIRST_PART
                    && new File(dir, "cn.beijing.map.dat").length() == FIRST_PART
                    && new File(dir, "cn.beijing.poi.dat").length() == FIRST_PART
                    && downloads.getChildCount() == 2
                    && text(downloads.getChildAt(0), R.id.download_list_item_current_progress_tv)
                        .equals(DownUtils.downSizeFormat(FIRST_PART))
                    && text(downloads.getChildAt(1), R.id.download_list_item_current_progress_tv)
                        .equals(DownUtils.downSizeFormat(2 * FIRST_PART)));
            // the list shows all its rows, so its child index is the data index
            assertEquals(0, downloads.getFirstVisiblePosition());
            assertEquals("基础数据", text(downloads.getChildAt(0), R.id.download_list_item_name_tv));
            assertEquals(activity.getString(R.string.downloading),
                    text(downloads.getChildAt(1), R.id.download_list_item_status_tv));
            StartApp.saveScreen(activity, "download");

            // pause Beijing; the base data completes
            downloads.getChildAt(1).findViewById(R.id.download_list_item_status_btn).performClick();
            // The cut is marked after the pause and before the release, so when the held requests
            // go on, Beijing's drop and only the base data is written in full.
            cut.add("cn.beijing.map.dat");
            cut.add("cn.beijing.poi.dat");
            release.countDown();
            NaviDataEntity beijing = NaviDataManager.getInstance().getEntityByDataId("cn.beijing");
            // The base file reaches its 4096 bytes, Beijing's row is the only one left, and
            // neither Beijing URL is still a task.
            await(() -> new File(dir, "cn.base.dat").length() == 4096 && downloads.getChildCount() == 1
                    && !OfflineDataManager.getInstance().containTask(beijing.downloads[0].url)
                    && !OfflineDataManager.getInstance().containTask(beijing.downloads[1].url));
            // The map file stays at its first part because its connection was cut.
            assertEquals(FIRST_PART, new File(dir, "cn.beijing.map.dat").length());
            assertEquals(activity.getString(R.string.paused),
                    text(downloads.getChildAt(0), R.id.download_list_item_status_tv));
            // the city list: the base data downloaded, Beijing paused
            activity.findViewById(R.id.download_view_city_list_rb).performClick();
            // Row 0 of the city list is the base data, which shows as downloaded once the list is
            // rebuilt.
            await(() -> text(cities.getChildAt(0), R.id.navi_data_entity_btn).equals(activity.getString(R.string.downloaded)));
            assertEquals(activity.getString(R.string.paused), text(cities.getChildAt(1), R.id.navi_data_entity_btn));
            activity.findViewById(R.id.download_view_download_management_rb).performClick();
            // The latest dialog is the completion dialog raised when the base data finished.
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.download_complete_dialog_confirm));
            ShadowDialog.getLatestDialog().dismiss();

            Thread.sleep(600);   // past the double-click guard, which reads the wall clock
            // resume: the rest of Beijing's files from where they stopped
            Button resume = downloads.getChildAt(0).findViewById(R.id.download_list_item_status_btn);
            // A paused row's button reads resume, so clicking it restarts the row.
            assertEquals(activity.getString(R.string.resume), resume.getText().toString());
            resume.performClick();
            // both files end before the main thread hears of either: two "complete" messages in a row
            while (new File(dir, "cn.beijing.map.dat").length() < 8192 || new File(dir, "cn.beijing.poi.dat").length() < 2048) {
                Thread.sleep(10);
            }
            Thread.sleep(300);
            // await idles the main looper, which handles both completions until the list is empty.
            await(() -> downloads.getCount() == 0);
            assertEquals(8192, new File(dir, "cn.beijing.map.dat").length());
            assertEquals(2048, new File(dir, "cn.beijing.poi.dat").length());
            assertFalse(beijing.hasUpdate);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Stops the server with no delay and clears the URL property even when an assertion
            // fails.
            server.stop(0);
            System.clearProperty(NaviDataManager.URL_PROPERTY);
        }
    }
}
