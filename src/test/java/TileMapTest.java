/*
 * Tests TileMap directly, without the emulator. classifyTile returns 0 for a free point, 1 or 2 by
 * tile range, and 3 to 10 by which box corners are blocked. checkPartialHit counts checkpoints
 * only in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TileMapTest {

    /** Track 1 (level 0) or track 3 (level 1) with every tile free but the given ones: column, row, tile. */
    private static TileMap track(int level, int[][] tiles) {
        // The third argument picks the track. Filling with 50 frees every tile, as the free case
        // giving 0 confirms.
        TileMap map = new TileMap(128, 116, level == 0 ? 0 : 2);
        Arrays.fill(map.tiles, (byte) 50);
        for (int[] t : tiles) {
            // Tiles are stored row by row, so the index is column + row * cols.
            map.tiles[t[0] + t[1] * map.cols] = (byte) t[2];
        }
        return map;
    }

    @Test
    public void blockTilesUnderTheFourCornersGiveTheWallNormalPairsFirst() {
        // Around (32, 32) the corners fall in columns 1 and 2 and rows 1 and 2.
        int[][] corners = { { 1, 1 }, { 2, 1 }, { 1, 2 }, { 2, 2 } };
        // Each row lists two corner indices and the code expected when those corners hold tiles 1
        // and 16. For example, corners 0 and 1 give 4.
        int[][] pairs = { { 0, 1, 4 }, { 1, 2, 6 }, { 2, 3, 8 }, { 0, 3, 10 } };
        for (int[] p : pairs) {
            int[] a = corners[p[0]], b = corners[p[1]];
            TileMap map = track(0, new int[][] { { a[0], a[1], 1 }, { b[0], b[1], 16 } });
            assertEquals(p[2], map.classifyTile(32, 32, 16));
        }
        for (int i = 0; i < 4; i++) {
            TileMap map = track(0, new int[][] { { corners[i][0], corners[i][1], 0 } });
            // A single corner on tile 0 gives an odd code: 3, 5, 7 and 9 for corners 0 to 3.
            assertEquals(3 + 2 * i, map.classifyTile(32, 32, 16));
        }
        TileMap all = track(0, new int[][] { { 1, 1, 1 }, { 2, 1, 1 }, { 1, 2, 1 }, { 2, 2, 1 } });
        // All four corners blocked give 4, the same code as the pair of corners 0 and 1.
        assertEquals(4, all.classifyTile(32, 32, 16));
    }

    @Test
    public void theTileUnderThePointIsADoorAWallOrFreeByTheLevelsRanges() {
        // Tile 30 gives 1 and tile 18 gives 2. Tile 22 gives 1 on level 0 but 2 on level 1, so the
        // ranges depend on the level.
        assertEquals(0, track(0, new int[0][]).classifyTile(40, 40, 16));
        assertEquals(1, track(0, new int[][] { { 2, 2, 30 } }).classifyTile(40, 40, 16));
        assertEquals(2, track(0, new int[][] { { 2, 2, 18 } }).classifyTile(40, 40, 16));
        assertEquals(1, track(0, new int[][] { { 2, 2, 22 } }).classifyTile(40, 40, 16));
        assertEquals(2, track(1, new int[][] { { 2, 2, 22 } }).classifyTile(40, 40, 16));
    }

    @Test
    public void checkpointsCountInOrderWithin44PixelsAndRestartFromTheFirst() {
        TileMap map = new TileMap(128, 116, 0);
        // (64, 208) does not count before the checkpoint at (64, 416) has been passed.
        assertFalse(map.checkPartialHit(64, 208));
        // An offset of (32, 32), about 45.3 pixels, is too far. (30, 30), about 42.4, counts. 44
        // straight down also counts.
        assertFalse(map.checkPartialHit(64 + 32, 416 + 32));
        assertTrue(map.checkPartialHit(64 + 30, 416 + 30));
        // Once a checkpoint has been hit, it does not count a second time.
        assertFalse(map.checkPartialHit(64 + 30, 416 + 30));
        assertTrue(map.checkPartialHit(64, 208 + 44));
        assertFalse(map.checkPartialHit(64, 208));
        // resetPartial makes the first checkpoint count again.
        map.resetPartial();
        assertTrue(map.checkPartialHit(64, 416));
    }
}
