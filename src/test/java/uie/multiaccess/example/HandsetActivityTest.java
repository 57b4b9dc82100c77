package uie.multiaccess.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import uie.multiaccess.R;
import uie.multiaccess.app.UMAPresentation;
import uie.multiaccess.app.UMAProjectorService;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HandsetActivityTest {
    private HandsetActivity activity;

    @Before
    public void startActivity() {
        // No head unit here: the projection service is left unbound.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), UMAProjectorService.class));
        activity = Robolectric.buildActivity(HandsetActivity.class).setup().get();
    }

    @Test
    public void settingsStoreTheKeyboardTypeThePresentationUses() {
        UMAPresentation presentation = activity.onPresentationRequested(activity.getWindowManager().getDefaultDisplay());
        presentation.setOwnerActivity(activity);
        presentation.show();
        assertEquals(UMAPresentation.KeyboardType.TOUCH_KEYBOARD, presentation.getKeyboardType());

        shadowOf(activity).clickMenuItem(R.id.uma_action_settings);
        ShadowLooper.idleMainLooper();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) settings.findPreference("uma_pref_keyboard_type")).setValue("1");

        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("uma_pref_keyboard_type", null));
        assertEquals(UMAPresentation.KeyboardType.ROTARY_KEYBOARD, presentation.getKeyboardType());
    }

    @Test
    public void servicesAreHandedOutAndTheHidManagerOnlyWithAKey() {
        assertNotNull(activity.getUMAService("focus-manager"));
        assertNotNull(activity.getUMAService("window-manager"));
        activity.setAPIKey("not-the-key");
        try {
            activity.getUMAService("hid-manager");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
