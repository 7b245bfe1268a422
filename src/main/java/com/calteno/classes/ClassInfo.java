/*
 * Pairs a class name string with an integer id, both public and mutable.
 */
package com.calteno.classes;

public class ClassInfo
{
    public String className = "";
    public int classId;

    public ClassInfo(String className, int classId)
    {
        this.className = className;
        this.classId = classId;
    }
}
