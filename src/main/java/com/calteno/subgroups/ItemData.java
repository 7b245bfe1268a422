/*
 * Row data: a name shown in lists and an id that MultiChoiceAdapter parses as an int.
 */
package com.calteno.subgroups;

public class ItemData {

    public String itemName;
    public String itemId;

}
