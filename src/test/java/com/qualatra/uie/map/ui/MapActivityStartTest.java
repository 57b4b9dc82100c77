/*
 * Covers the first start of MapActivity in three separate runs: with no network, with a network
 * whose licence check is refused, and with the disclaimer confirmed. The first two look at how far
 * the activity gets behind the licence dialog. The third clicks the disclaimer's confirm button
 * and follows it to the projection service. The shadow application binds that service to an
 * instance the test created itself. shownWith finds a dialog by a view inside it.
 */
package com.qualatra.uie.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.tools.ShareUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import uie.multiaccess.app.MetaDataReader;
import uie.multiaccess.app.UMAProjectorService;

/** The first run: the refused SDK licence, then the disclaimer and the projection service behind it. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityStartTest {

    /**
     * Scans every dialog shown so far and returns the first one that is still showing and contains
     * the view. It returns null when none does.
     */
    private static Dialog shownWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void firstRunWithoutNetworkShowsTheLicenceAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the connectivity manager report no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MapActivity activity = StartApp.start();
        assertTrue(activity.appLicenseDialog.isShowing());
        // Both map views are still null, so start stopped before any map was built.
        assertNull(activity.mainMapView);
        assertNull(activity.mMapView);
    }

    @Test
    public void firstRunWithNetworkGetsTheRefusalAndShowsTheLicence() {
        MapActivity activity = StartApp.start();
        assertTrue(activity.appLicenseDialog.isShowing());
        // refused: the first-start flag stays unset, and the activity goes on behind the dialog
        assertFalse(ShareUtil.getBoolean("params_app_first_start", false, activity));
        assertNotNull(activity.mMapView);
    }

    @Test(timeout = 60000)
    public void disclaimerConfirmStartsAndBindsTheProjectionService() throws IOException {
        // Every media source reports a 100 ms duration, so any MediaPlayer created during the
        // start has media info to prepare with.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Clearing MetaDataReader's cached instance makes it read again in this test's application
        // instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric runs no service for a bind: the host hands the service's own binder to the connection
        UMAProjectorService service = Robolectric.setupService(UMAProjectorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UMAProjectorService.class), service.onBind(new Intent()));

        MapActivity activity = StartApp.start();
        // The disclaimer is found as the showing dialog that holds the confirm button.
        Dialog disclaimer = shownWith(R.id.disclaimer_dialog_confirm);
        assertNotNull(disclaimer);
        try {
            disclaimer.findViewById(R.id.disclaimer_dialog_confirm).performClick();
            // The looper is idled so that anything the click posted has run before the checks.
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(disclaimer.isShowing());
            // The default passed is true, so reading false proves that the confirm stored the
            // flag.
            assertFalse(ShareUtil.getBoolean(activity.PARAMS_IS_SHOW_DISCLAIMER, true, activity));
            // getNextStartedService returns the first service intent started since the test began,
            // which must name UMAProjectorService.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(UMAProjectorService.class.getName(), started.getComponent().getClassName());
            // The started intent carries the app logo as the notification's large icon.
            assertEquals(R.mipmap.logo, started.getIntExtra("uie.multiaccess.extra.NOTIFICATION_LARGE_ICON", 0));
            // MapConnection asked for the secure start and published the service
            assertSame(service, activity.mService);
            assertTrue(service.isSecure());
            assertEquals(UMAProjectorService.AppMode.APP_MODE_PROJECTION, service.getAppMode());
            // the placeholder key store does not open: no broker listens for the head unit on the TLS port
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 18831), 1000);
                fail("a broker listens on 18831");
            } catch (ConnectException expected) {
                // refused
            }
        } finally {
            // The service is stopped in finally, even when a check fails.
            service.stop();
        }
    }
}
