package com.norvenia.photolab.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Sort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The config's sort places a category's items at the positions it names; a position the list can't hold leaves the
 * item in its place.
 */
@RunWith(RobolectricTestRunner.class)
public class SorterTest {

    private static final long AD = 99;

    @Test
    public void positionsPastTheEndOrOnTheLastAdKeepEveryItem() throws Exception {
        assertEquals(Arrays.asList(1L, 2L, 3L), sorted("{\"5\":1}", 1, 2, 3));
        // Item 2, pushed on from position 2, meets only the ad in the last slot.
        assertEquals(Arrays.asList(2L, 1L, AD), sorted("{\"1\":1,\"2\":2}", 1, 2, AD));
    }

    /** The ids of the list sorted by a sort with these positions for every country, or a failure if it never ends. */
    private static List<Long> sorted(String positions, long... ids) throws InterruptedException {
        List<TypedContent> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id == AD ? new AdModel(id, null) : new LinkModel(id, null, null, null, null, null, null, null));
        }
        Sort sort = Sort.create("{\"pos\":{\"country\":{\"other\":" + positions + "}}}");
        Thread sorting = new Thread(() -> Sorter.sort(RuntimeEnvironment.getApplication(), list, sort, "recommended"));
        sorting.setDaemon(true);
        sorting.start();
        sorting.join(10000);
        assertFalse("the sort never ends", sorting.isAlive());
        List<Long> result = new ArrayList<>();
        for (TypedContent item : list) result.add(item.id);
        return result;
    }
}
