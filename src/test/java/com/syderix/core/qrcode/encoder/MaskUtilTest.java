/*
 * Checks MaskUtil's QR mask penalty rules and its mask formulas on small matrices built by hand.
 * Each test turns an int grid into a ByteMatrix through matrix() and compares a penalty method's
 * result with a count worked out from the grid.
 */
package com.syderix.core.qrcode.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The QR mask penalties. */
public class MaskUtilTest {

    /**
     * The matrix takes the first row's length and the row count as its sizes, and cell rows[y][x]
     * goes to (x, y); an empty array or a row shorter than the first throws.
     */
    private static ByteMatrix matrix(int[][] rows) {
        ByteMatrix matrix = new ByteMatrix(rows[0].length, rows.length);
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < rows[0].length; x++)
                matrix.set(x, y, rows[y][x]);
        return matrix;
    }

    @Test
    public void runsOfFiveOrMoreScoreThreePlusTheExcess() {
        // Seven light cells in one row form a single run of seven, scoring 3 + (7 − 5) = 5, and
        // each one-cell column adds nothing.
        assertEquals(5, MaskUtil.penaltyScore(matrix(new int[][] { { 0, 0, 0, 0, 0, 0, 0 } })));
        // The column holds a dark run of five and then a light run of five, each scoring 3 with no
        // excess.
        assertEquals(3 + 3, MaskUtil.penaltyScore(matrix(new int[][] { { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } })));
        // Alternating cells never make a run of five, so the score is 0.
        assertEquals(0, MaskUtil.penaltyScore(matrix(new int[][] { { 0, 1, 0, 1, 0, 1 } })));
    }

    @Test
    public void sameColouredBlocksScoreThreeEach() {
        // A 3×3 dark square holds four overlapping 2×2 blocks, so it scores 4 × 3 = 12.
        assertEquals(12, MaskUtil.blockPenalty(matrix(new int[][] { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } })));
        // A single light cell leaves no 2×2 block of one colour.
        assertEquals(0, MaskUtil.blockPenalty(matrix(new int[][] { { 1, 0 }, { 1, 1 } })));
    }

    @Test
    public void finderLikePatternsBesideLightCellsScoreForty() {
        // The 1:1:3:1:1 run 1 0 1 1 1 0 1, followed by four light cells, is counted once.
        assertEquals(40, MaskUtil.finderPenalty(matrix(new int[][] { { 1, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0 } })));
        // These dark runs go 2:1:3:1:2, not 1:1:3:1:1, so the light margins on both sides score
        // nothing.
        assertEquals(0, MaskUtil.finderPenalty(matrix(new int[][] { { 0, 0, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1, 0, 0, 0 } })));
        // The same cells laid out as one column check that vertical runs are scanned too.
        int[][] column = new int[11][1];
        int[] pattern = { 1, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0 };
        for (int y = 0; y < 11; y++)
            column[y][0] = pattern[y];
        assertEquals(40, MaskUtil.finderPenalty(matrix(column)));
    }

    @Test
    public void balanceScoresTenPerFivePercentFromHalfDark() {
        // Two dark cells out of four is exactly half, so there is no penalty.
        assertEquals(0, MaskUtil.balancePenalty(matrix(new int[][] { { 1, 0 }, { 0, 1 } })));
        // One dark cell out of four is 25%, which is five 5% steps from half: 5 × 10 = 50.
        assertEquals(50, MaskUtil.balancePenalty(matrix(new int[][] { { 1, 0 }, { 0, 0 } })));
        // All dark is 100%, ten steps from half, giving 100.
        assertEquals(100, MaskUtil.balancePenalty(matrix(new int[][] { { 1, 1 }, { 1, 1 } })));
    }

    @Test
    public void maskPatternsFollowTheirFormulasAndOnlyZeroToSevenExist() {
        // Mask 0 is set where x + y is even: (1, 1) is set and (1, 0) is not.
        assertTrue(MaskUtil.isMaskedPattern(0, 1, 1));
        assertEquals(false, MaskUtil.isMaskedPattern(0, 1, 0));
        // For mask 2 the second argument must be a multiple of 3, so (3, 1) is set and (1, 3) is
        // not.
        assertTrue(MaskUtil.isMaskedPattern(2, 3, 1));
        assertEquals(false, MaskUtil.isMaskedPattern(2, 1, 3));
        // Mask 7 at (0, 0) has both products 0, so the cell is set.
        assertTrue(MaskUtil.isMaskedPattern(7, 0, 0));
        for (int bad : new int[] { -1, 8 })
            try {
                MaskUtil.isMaskedPattern(bad, 0, 0);
                // The catch takes only IllegalArgumentException, so this AssertionError escapes
                // and fails the test when a bad mask is accepted.
                throw new AssertionError("mask " + bad + " accepted");
            } catch (IllegalArgumentException expected) {
                // The rejection message has to name the bad number.
                assertTrue(expected.getMessage().contains(String.valueOf(bad)));
            }
    }
}
