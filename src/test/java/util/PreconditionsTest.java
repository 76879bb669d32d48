/*
 * Checks that requirePositive returns a positive value unchanged and rejects zero and negatives
 * with IllegalArgumentException.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreconditionsTest {

    @Test
    public void requirePositivePassesPositiveValuesAndRejectsTheRest() {
        assertEquals(1, Preconditions.requirePositive(1, "count"));
        // The message names the argument, the rule and the rejected value, as in "count > 0
        // required but it was 0".
        assertEquals("count > 0 required but it was 0", assertThrows(IllegalArgumentException.class,
                () -> Preconditions.requirePositive(0, "count")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> Preconditions.requirePositive(-1, "count"));
    }
}
