package com.qualatra.uie.map.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.ui.MapActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import uie.multiaccess.app.MetaDataReader;
import uie.multiaccess.app.UMAProjectorService;
import uie.multiaccess.headunit.HeadUnit;

/** The head unit's side of the app: MapActivity binds the projector service and the stand-in drives it. */
@RunWith(RobolectricTestRunner.class)
public class MapConnectionHeadUnitTest {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test(timeout = 120000)
    public void headUnitShowsAndDrivesThePresenter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);
        UMAProjectorService service = Robolectric.setupService(UMAProjectorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UMAProjectorService.class),
                service.onBind(new Intent(app, UMAProjectorService.class)));
        MapActivity activity = StartApp.start();
        ((android.app.Dialog) ReflectionHelpers.getField(activity, "disclaimerDialog"))
                .findViewById(R.id.disclaimer_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mService == service);
        service.setSecure(false);
        int rc = service.start();
        HeadUnit headUnit = new HeadUnit();
        try {
            assertEquals(UMAProjectorService.RC_SUCCESS, rc);
            headUnit.connect(MetaDataReader.getInstance().getInt("uie.multiaccess.mqtt.PORT", 0),
                    MetaDataReader.getInstance().getString("uie.multiaccess.mqtt.USER", null), "uma-loopback-2026");
            int setup = headUnit.setup("X.T0123456780", 800, 480);
            await(() -> headUnit.response(setup) != null);
            await(() -> activity.mServiceConnection.pre != null && activity.mServiceConnection.pre.isShowing());
            System.out.println("PRE display " + activity.mServiceConnection.pre.getDisplay());
        } finally {
            headUnit.close();
            service.stop();
            ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);
        }
    }
}
