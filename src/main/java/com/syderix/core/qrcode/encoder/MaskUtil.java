/*
 * Scores a 0/1 ByteMatrix for choosing a QR mask. penaltyScore covers long same-value runs, while
 * blockPenalty, finderPenalty and balancePenalty each score one other pattern; all of them read
 * the matrix's live array without changing it. isMaskedPattern answers, for mask numbers 0 to 7,
 * whether the cell at column x and row y falls under that mask.
 */
package com.syderix.core.qrcode.encoder;

final class MaskUtil {
    static int penaltyScore(ByteMatrix matrix) {
        // Only the run rule is included, applied to rows and then to columns.
        return penaltyRuns(matrix, true) + penaltyRuns(matrix, false);
    }

    // Penalizes runs of five or more cells of the same value in rows or columns
    private static int penaltyRuns(ByteMatrix matrix, boolean isHorizontal) {
        int penalty = 0;
        int numLines = isHorizontal ? matrix.getHeight() : matrix.getWidth();
        int lineLength = isHorizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        for (int i = 0; i < numLines; i++) {
            // Starting at -1 means the first 0 or 1 cell of each line always opens a new run.
            byte prevBit = (byte) -1;
            int numSameBitCells = 0;
            for (int j = 0; j < lineLength; j++) {
                byte bit = isHorizontal ? array[i][j] : array[j][i];
                if (bit == prevBit) {
                    numSameBitCells++;
                } else {
                    if (numSameBitCells >= 5) {
                        // A run of 5 scores 3, and each extra cell adds 1, so a run of 7 scores 5.
                        penalty += (numSameBitCells - 5) + 3;
                    }
                    numSameBitCells = 1;
                    prevBit = bit;
                }
            }
            // A run that reaches the end of the line is scored here, since no differing cell
            // follows to trigger the check above.
            if (numSameBitCells >= 5) {
                penalty += (numSameBitCells - 5) + 3;
            }
        }
        return penalty;
    }

    static boolean isMaskedPattern(int maskPattern, int x, int y) {
        boolean z = false;
        int temp;
        switch (maskPattern) {
            case 0:
                // Mask 0 covers cells whose x+y is even. For example, (0,0) is masked and (1,0) is
                // not.
                if (((x + y) & 1) == 0) {
                    z = true;
                }
                return z;
            case 1:
                if ((y & 1) == 0) {
                    z = true;
                }
                return z;
            case 2:
                if (x % 3 == 0) {
                    z = true;
                }
                return z;
            case 3:
                if ((x + y) % 3 == 0) {
                    z = true;
                }
                return z;
            case 4:
                // Integer division groups rows in twos and columns in threes. For example, x=3,
                // y=2 gives 1+1 = 2, which is even, so the cell is masked.
                if ((((y / 2) + (x / 3)) & 1) == 0) {
                    z = true;
                }
                return z;
            case 5:
                temp = x * y;
                // This is true only when x*y is both even and a multiple of 3. For example, 2*3 =
                // 6 is masked, but 2*2 = 4 gives 0+1 and is not.
                if ((temp & 1) + (temp % 3) == 0) {
                    z = true;
                }
                return z;
            case 6:
                temp = x * y;
                if ((((temp & 1) + (temp % 3)) & 1) == 0) {
                    z = true;
                }
                return z;
            case 7:
                if (((((x * y) % 3) + ((x + y) & 1)) & 1) == 0) {
                    z = true;
                }
                return z;
            default:
                // Mask numbers outside 0 to 7 are rejected.
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
    }

    /**
     * Checks the half-open range from onBitPosition up to, but not including, range. Indices that
     * fall outside the row are skipped, so a range past either edge counts as clear.
     */
    private static boolean isRangeClear(byte[] bits, int onBitPosition, int range) {
        boolean permit = true;
        for (int i = onBitPosition; i < range; i++) {
            if (i >= 0 && i < bits.length && bits[i] == (byte) 1) {
                permit = false;
                break;
            }
        }
        return permit;
    }

    /**
     * Does the same check down one column, using bits[i][onBitColumn].
     */
    private static boolean isRangeClear(byte[][] bits, int onBitColumn, int onBitPosition, int range) {
        boolean permit = true;
        for (int i = onBitPosition; i < range; i++) {
            if (i >= 0 && i < bits.length && bits[i][onBitColumn] == (byte) 1) {
                permit = false;
                break;
            }
        }
        return permit;
    }

    // Counts 2x2 blocks whose cells all have the same value
    static int blockPenalty(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        // Both loops stop one short, so x+1 and y+1 stay in bounds. Overlapping blocks each count,
        // so a uniform 3x3 area holds 4 blocks and scores 12.
        for (int y = 0; y < height - 1; y++) {
            for (int x = 0; x < width - 1; x++) {
                byte value = array[y][x];
                if (value == array[y][x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
                    penalty++;
                }
            }
        }
        return penalty * 3;
    }

    static int finderPenalty(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] arrayX = array[y];
                // Matches 1011101 starting at x, provided the four cells before it or the four
                // after it contain no 1. Each match adds 40 once the final multiplication is
                // applied.
                if (x + 6 < width && arrayX[x] == (byte) 1 && arrayX[x + 1] == (byte) 0 && arrayX[x + 2] == (byte) 1 && arrayX[x + 3] == (byte) 1 && arrayX[x + 4] == (byte) 1 && arrayX[x + 5] == (byte) 0 && arrayX[x + 6] == (byte) 1 && (isRangeClear(arrayX, x - 4, x) || isRangeClear(arrayX, x + 7, x + 11))) {
                    penalty++;
                }
                // This is the same test run down column x from row y.
                if (y + 6 < height && array[y][x] == (byte) 1 && array[y + 1][x] == (byte) 0 && array[y + 2][x] == (byte) 1 && array[y + 3][x] == (byte) 1 && array[y + 4][x] == (byte) 1 && array[y + 5][x] == (byte) 0 && array[y + 6][x] == (byte) 1 && (isRangeClear(array, x, y - 4, y) || isRangeClear(array, x, y + 7, y + 11))) {
                    penalty++;
                }
            }
        }
        return penalty * 40;
    }

    static int balancePenalty(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        for (int y = 0; y < height; y++) {
            byte[] arrayX = array[y];
            for (int x = 0; x < width; x++) {
                if (arrayX[x] == (byte) 1) {
                    penalty++;
                }
            }
        }
        // This equals dark cells minus light cells. For example, 260 dark cells in 21x21 = 441
        // gives 520-441 = 79. Then 790/441 rounds down to 1, which returns 10, or 10 points per
        // whole 5% the dark share sits away from half.
        int percent = (penalty * 2) - (width * height);
        return ((Math.abs(percent) * 10) / (width * height)) * 10;
    }
}
