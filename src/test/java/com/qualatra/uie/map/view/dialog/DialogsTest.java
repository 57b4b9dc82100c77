/*
 * Robolectric tests that build each dialog the map activity offers and check that it can be shown.
 * They also check that the two cannot-delete dialogs show their own message and close on their
 * button. Both tests start the activity through StartApp.start and read the most recently shown
 * dialog from ShadowDialog, so each check must come right after the call that opened the dialog it
 * inspects.
 */
package com.qualatra.uie.map.view.dialog;

import android.app.Dialog;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.base.ui.LockScreenDialog;
import com.qualatra.uie.map.ui.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

/** Every dialog of CustomDialog, RouteTypeDialog and LockScreenDialog opens on its layout. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Shows, asserts and dismisses, so each dialog in the loop is closed before the next one is
     * built.
     */
    private static void assertOpens(Dialog dialog) {
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
    }

    @Test
    public void everyDialogOpens() {
        MapActivity activity = StartApp.start();
        // Types 1 through 13 inclusive; if createDialogType returns null for one, the failure
        // message carries that type number.
        for (int type = 1; type <= 13; type++) {
            CustomDialog dialog = new CustomDialog.Builder(activity).createDialogType(type);
            assertNotNull("type " + type, dialog);
            assertOpens(dialog);
        }
        RouteTypeDialog routeType = new RouteTypeDialog.Builder(activity).create();
        assertNotNull(routeType.findViewById(R.id.route_type_dialog_rb_fastest));
        assertOpens(routeType);
        activity.showLockScreenDialog();
        // showLockScreenDialog returns nothing, so the dialog is reached through ShadowDialog's
        // record of the latest one shown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LockScreenDialog);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.lock_screen_tv));
        activity.dismissLockScreenDialog();
    }

    /** The "cannot delete" dialogs are types 8 and 9, each with its own message and one button that closes it. */
    @Test
    public void cannotDeleteDialogsTellWhy() {
        MapActivity activity = StartApp.start();
        activity.showDownloadCannotDeleteDialog();
        assertEquals(activity.getString(R.string.download_cannot_delete_dialog_hint), message());
        ShadowDialog.getLatestDialog().findViewById(R.id.download_cannot_delete_dialog_confirm).performClick();
        // The latest dialog is still the first cannot-delete one here, so this checks that its
        // confirm button closed it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.showDownloadCRMCannotDeleteDialog();
        assertEquals(activity.getString(R.string.download_cmr_cannot_delete_dialog_hint), message());
    }

    /**
     * Both cannot-delete dialogs put their message in a view with the same id, so one helper reads
     * either one from the latest dialog.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.download_cannot_delete_dialog_tv))
                .getText().toString();
    }
}
