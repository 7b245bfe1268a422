/*
 * Stores a fixed-size grid of bytes addressed as (x, y) and held row by row as bytes[y][x]. Cells
 * normally hold 0 or 1. getArray returns the live internal array, so writes through it change the
 * matrix and MaskUtil reads it directly.
 */
package com.syderix.core.qrcode.encoder;

import java.lang.reflect.Array;

public final class ByteMatrix {
    private final byte[][] bytes;
    private final int width;
    private final int height;

    public ByteMatrix(int width, int height) {
        // Creates height rows of width bytes each, all starting at 0.
        this.bytes = (byte[][]) Array.newInstance(Byte.TYPE, new int[]{height, width});
        this.width = width;
        this.height = height;
    }

    public byte get(int x, int y) {
        // x is the column and y the row. Out-of-range values throw ArrayIndexOutOfBoundsException.
        return this.bytes[y][x];
    }

    public int getHeight() {
        return this.height;
    }

    public void clear(byte value) {
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                this.bytes[y][x] = value;
            }
        }
    }

    public void set(int x, int y, int value) {
        // The value is narrowed to a byte, so 256 is stored as 0 and 255 as -1.
        this.bytes[y][x] = (byte) value;
    }

    public void set(int x, int y, boolean value) {
        this.bytes[y][x] = value ? (byte) 1 : (byte) 0;
    }

    public int getWidth() {
        return this.width;
    }

    public byte[][] getArray() {
        return this.bytes;
    }

    @Override
    public String toString() {
        // The capacity is only a starting size (two chars per cell); the StringBuilder grows as
        // needed for the newlines.
        StringBuilder result = new StringBuilder((this.width * 2) * this.height + 2);
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                switch (this.bytes[y][x]) {
                    case (byte) 0:
                        result.append(" 0");
                        break;
                    case (byte) 1:
                        result.append(" 1");
                        break;
                    default:
                        // Any value other than 0 or 1, for example -1, is printed as two spaces.
                        result.append("  ");
                        break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}
