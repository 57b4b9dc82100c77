/*
 * Checks RomajiConverter, obtained from getInstance with the application's resources, on sample
 * words. The cases cover "n" and "nn" giving ん, a doubled consonant giving a small っ, syllables of
 * three letters, and characters with no kana, which pass through unchanged.
 */
package uie.multiaccess.widget.internal.touchkeyboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RomajiConverterTest {

    @Test
    public void turnsRomajiIntoHiragana() {
        RomajiConverter converter = RomajiConverter.getInstance(RuntimeEnvironment.getApplication().getResources());
        // "nn" before a consonant, a doubled consonant as "xtu", three-letter syllables
        assertEquals("こんにちは", converter.convert("konnnichiha"));
        // The first "t" of "tt" becomes っ, and "te" becomes て.
        assertEquals("きって", converter.convert("kitte"));
        // A single "n" before "k" also gives ん, and the final "nn" gives another ん. "shi" is one
        // three-letter syllable, し.
        assertEquals("しんかんせん", converter.convert("shinkansenn"));
        // "kyo" gives two kana, き and a small ょ, and each following "u" gives う.
        assertEquals("とうきょう", converter.convert("toukyou"));
        // letters with no kana and other characters are copied
        assertEquals("か1q", converter.convert("ka1q"));
    }
}
