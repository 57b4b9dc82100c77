/*
 * Checks the map page's zoom buttons and back-to-car button against the activity's MapRenderer and
 * map view. Each click changes the zoom by one level. The zoom-in button is turned off at the top
 * of the range and back on after one step down. Back-to-car moves the world centre to the stored
 * location point.
 */
package com.qualatra.uie.map.view.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import com.ellaza.map.MapRenderer;
import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.ui.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map page's buttons, behind the refused licence. */
@RunWith(RobolectricTestRunner.class)
public class MainMapViewTest {

    @Test
    public void zoomButtonsStayInRangeAndBackToCarRecentres() {
        MapActivity activity = StartApp.start();
        MapRenderer renderer = activity.mRenderer;
        View zoomIn = activity.findViewById(R.id.btn_zoom_in);
        View zoomOut = activity.findViewById(R.id.btn_zoom_out);
        float level = renderer.getZoomLevel();

        zoomIn.performClick();
        // A delta of 0 demands exact equality; from level, one click in gives level + 1, and two
        // clicks out give level - 1.
        assertEquals(level + 1, renderer.getZoomLevel(), 0);
        zoomOut.performClick();
        zoomOut.performClick();
        assertEquals(level - 1, renderer.getZoomLevel(), 0);

        // one step below the top of the range: the step reaches it and the zoom-in button turns off
        renderer.setZoomLevel(renderer.getZoomLevelRange().getY() - 1);
        zoomIn.performClick();
        assertEquals(renderer.getZoomLevelRange().getY(), renderer.getZoomLevel(), 0);
        assertFalse(zoomIn.isEnabled());
        zoomOut.performClick();
        assertTrue(zoomIn.isEnabled());

        // the map dragged away from the car: back-to-car recentres and locks on it at the default zoom
        Point car = new Point(activity.locationPoint);
        activity.mMapView.setCarLocked(false);
        // The centre is moved 20000 units off in each axis so that the recentre can be seen.
        renderer.setWorldCenter(new Point(car.x + 20000, car.y - 20000));
        activity.findViewById(R.id.btn_lock_car).performClick();
        assertEquals(car, renderer.getWorldCenter());
        assertEquals(car, activity.mMapView.getCarPosition());
        assertTrue(activity.mMapView.carIsLocked());
        // Back-to-car also resets the zoom to 13.
        assertEquals(13, renderer.getZoomLevel(), 0);
    }
}
