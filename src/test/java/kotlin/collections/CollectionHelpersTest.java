package kotlin.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The app's parts of ArraysKt and CollectionsKt are callable beside the standard library's. */
public class CollectionHelpersTest {
    @Test
    public void appHelpersAndStandardLibraryShareTheFacades() throws Exception {
        int[] destination = new int[3];
        ArraysKt.j(new int[] {1, 2, 3}, destination, 1, 0, 2);
        assertArrayEquals(new int[] {0, 1, 2}, destination);
        assertEquals("1, 2, 3", ArraysKt.t(new byte[] {1, 2, 3}, null, null, null, 0, null, 47));
        assertEquals("a, b", CollectionsKt.l(Arrays.asList("a", "b"), null, null, null, null, 47));
        // The standard library's members stay on the same facade classes.
        assertEquals(Integer.valueOf(3), CollectionsKt.last(Arrays.asList(1, 2, 3)));
        assertEquals(Arrays.asList(2, 3), ArraysKt.drop(new Integer[] {1, 2, 3}, 1));
        assertEquals(Arrays.asList(1, 2), kotlin.collections.CollectionsKt.listOf(1, 2));
    }
}
