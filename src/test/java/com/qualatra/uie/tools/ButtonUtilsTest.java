/*
 * Two immediate calls to isFastDoubleClick: the first passes, and the second is flagged.
 */
package com.qualatra.uie.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ButtonUtilsTest {

    @Test
    public void aSecondClickAtOnceIsIgnored() {
        assertFalse(ButtonUtils.isFastDoubleClick());
        assertTrue(ButtonUtils.isFastDoubleClick());
    }
}
