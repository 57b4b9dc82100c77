// Stand-in for the Android support library's AppCompatActivity (com.android.support:appcompat-v7,
// an AAR not served as a plain jar). MapActivity uses nothing beyond android.app.Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the library class, this one requires no AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
