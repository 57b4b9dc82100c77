/*
 * Exercises the activity's FavoriteController against the app's database. It toggles a favourite
 * through the star button and its label, and it stores and reads back history, home, company,
 * search keywords, music keywords and download ids. Each test starts a fresh activity in setUp and
 * uses the controller that activity already holds, so every row goes through the same controller
 * the app uses. The tests expect the read methods to return null, not an empty list, once nothing
 * is stored.
 */
package com.qualatra.uie.map.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellaza.mapdal.PoiFavorite;
import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.ui.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoriteControllerTest {

    private MapActivity activity;
    private FavoriteController controller;

    @Before
    public void setUp() {
        // the controller MapActivity.init() opens on the app's database
        activity = StartApp.start();
        controller = activity.favoriteController;
    }

    @Test
    public void theStarTogglesTheFavorite() {
        ImageView star = new ImageView(activity);
        TextView label = new TextView(activity);
        // The place is built from the test's own fields, so the key checked below can be worked
        // out from them.
        PoiFavorite park = place("Park", 11639, 3990);

        controller.doFavorite(park, star, label);
        // The existence key the test checks is the name followed by x and then y: "Park" + "11639"
        // + "3990" gives "Park116393990".
        assertTrue(controller.isExist("Park116393990"));
        assertEquals("Park", controller.read_favorite().get(0).getName());
        // The stored state is shown by the star's background drawable and the label text.
        // getCreatedFromResId reports which drawable resource the background was made from.
        assertEquals(R.drawable.icon_poi_star_sel, shadowOf(star.getBackground()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.message_favorite), label.getText().toString());

        // A second doFavorite on the same place removes it and puts the star and label back to
        // their unselected resources.
        controller.doFavorite(park, star, label);
        assertFalse(controller.isExist("Park116393990"));
        assertNull(controller.read_favorite());
        assertEquals(R.drawable.icon_poi_star_nor, shadowOf(star.getBackground()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.favorite), label.getText().toString());
    }

    @Test
    public void historyHomeCompanyKeywordsAndDownloadsAreStoredAndReadBack() {
        controller.insertHistory(place("A", 1, 2));
        controller.insertHistory(place("B", 3, 4));
        // Histories are read back newest first: B was inserted after A and is at index 0.
        assertEquals("B", controller.read_history().get(0).getName());
        assertEquals(2, controller.read_history().size());

        controller.insertHome(place("Home", 5, 6));
        // Two companies go in and read_company returns the later one, Office with y 10, not Old
        // office.
        controller.insertCompany(place("Old office", 7, 8));
        controller.insertCompany(place("Office", 9, 10));
        assertEquals("Home", controller.read_home().getName());
        assertEquals("Office", controller.read_company().getName());
        assertEquals(10, (int) controller.read_company().getPosY());

        // The blank keyword is expected not to be kept: after hotel and park go in and park is
        // deleted, one keyword is left.
        controller.insertKeyword("  ");
        controller.insertKeyword("hotel");
        controller.insertKeyword("park");
        // Keywords are also read newest first, so park, inserted last, is at index 0.
        assertEquals("park", controller.read_keyword().get(0).getKeyword());
        controller.deleteKeyword("park");
        assertEquals(1, controller.read_keyword().size());

        controller.insertMusicKeyword("song");
        assertTrue(controller.isExist_musickeyword("song"));
        controller.deleteMusicKeyword("song");
        assertNull(controller.read_musickeyword());

        // Download ids follow the same insert, exist and delete round as music keywords, ending
        // with a null read.
        controller.insertDownloadId("cn.base");
        assertTrue(controller.isDownloadIdExist("cn.base"));
        controller.deleteDownloadId("cn.base");
        assertNull(controller.readDownloadId());
    }

    /**
     * Builds a place whose poiId equals x, whose pos and displayPos are separate Point objects
     * with the same x and y, and whose address is the name plus " road".
     */
    private static PoiFavorite place(String name, int x, int y) {
        PoiFavorite poi = new PoiFavorite();
        poi.name = name;
        poi.address = name + " road";
        poi.poiId = x;
        poi.pos = new Point(x, y);
        poi.displayPos = new Point(x, y);
        return poi;
    }
}
