/*
 * Holds a mutable pair of ints, start and end, in public fields.
 */
package com.calteno.utils;

public class IntPair {
    public int start;
    public int end;
    private String label = "";

    public IntPair(int aStart, int aEnd){
        this.start = aStart;
        this.end = aEnd;
    }
}
