/*
 * Checks that HistoryFragment.sortByValue orders a map's keys by value, largest first when the
 * flag is false and smallest first when it is true.
 */
package app.history;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HistoryFragmentTest {

    @Test
    public void sortByValueOrdersEitherWay() {
        Map<String, Long> history = new HashMap<>();
        history.put("a", 3L);
        history.put("b", 7L);
        history.put("c", 5L);

        // Values 3, 7 and 5 give b, c, a, so the returned map must keep that order.
        assertEquals(Arrays.asList("b", "c", "a"), new ArrayList<>(HistoryFragment.sortByValue(history, false).keySet()));
        assertEquals(Arrays.asList("a", "c", "b"), new ArrayList<>(HistoryFragment.sortByValue(history, true).keySet()));
    }
}
