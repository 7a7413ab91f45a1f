/*
 * Reads the InputFlags fields by reflection, so every public boolean is checked without naming it.
 * computeEdges(held, prev) marks a flag only when it is held now and was not held before. copyTo
 * carries the held state into prev for the next frame.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class InputFlagsTest {

    private static void setAll(InputFlags flags, boolean value) throws Exception {
        for (Field f : InputFlags.class.getFields()) {
            f.setBoolean(flags, value);
        }
    }

    private static void assertAll(InputFlags flags, boolean value) throws Exception {
        for (Field f : InputFlags.class.getFields()) {
            assertEquals(f.getName(), value, f.getBoolean(flags));
        }
    }

    @Test
    public void everyFlagIsCopiedAndIsAnEdgeOnlyOnTheFrameItIsPressed() throws Exception {
        InputFlags held = new InputFlags(), prev = new InputFlags(), edge = new InputFlags();
        setAll(held, true);
        // Every flag is held and nothing was held before, so every flag is an edge.
        edge.computeEdges(held, prev);
        assertAll(edge, true);
        held.copyTo(prev);
        assertAll(prev, true);
        // After the copy the same flags are still held, so no edges remain.
        edge.computeEdges(held, prev);
        assertAll(edge, false);
        setAll(held, false);
        // A release is not a press, so releasing gives no edges either.
        edge.computeEdges(held, prev);
        assertAll(edge, false);
        held.copyTo(prev);
        assertAll(prev, false);
    }
}
