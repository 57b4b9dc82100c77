/*
 * Checks that StatusBarView shows the time as HH:mm as soon as it is created, and writes it again
 * while the main looper runs. The test clears the clock text, advances the looper by two seconds,
 * and expects the current time to be back.
 */
package uie.multiaccess.widget.internal;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import uie.multiaccess.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StatusBarViewTest {

    @Test
    public void showsTheTimeAndKeepsItCurrent() {
        StatusBarView bar = new StatusBarView(RuntimeEnvironment.getApplication(), 0);
        TextView clock = (TextView) bar.findViewById(R.id.sbarCurrentTime);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        assertEquals(format.format(new Date()), clock.getText().toString());

        // Clearing the text ensures the second assert sees a new write, not the value set at
        // construction.
        clock.setText("");
        // Two seconds of main-looper time pass, so the rewrite has to come from work posted to run
        // within that span.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(format.format(new Date()), clock.getText().toString());
        bar.stop();
    }
}
