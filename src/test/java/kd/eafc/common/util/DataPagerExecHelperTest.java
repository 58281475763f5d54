/*
 * Checks paging with a recording callback: 2,350 items in pages of 1000 give three pages in order,
 * the last one of 350, and an empty list gives no call at all.
 */
package kd.eafc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataPagerExecHelperTest {

    @Test
    void pagesInOrderAndNoneForAnEmptyList() {
        List<String> pages = new ArrayList<>();
        new DataPagerExecHelper<>(Collections.nCopies(2350, 0L), 1000, new HashMap<>())
                .execProvidePager((list, params, start, end) -> pages.add(start + "-" + end + ":" + list.size()));
        assertEquals(Arrays.asList("0-1000:1000", "1000-2000:1000", "2000-2350:350"), pages);
        new DataPagerExecHelper<>(Collections.emptyList(), 1000, new HashMap<>())
                .execProvidePager((list, params, start, end) -> fail("no page for an empty list"));
    }
}
