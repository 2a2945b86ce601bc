/*
 * Value holder for one item group: its code, display name, category and item count, set only in
 * the constructor and read through getters.
 */
package com.dordevex.libs.storelib;

/**
 * Data object keeping track of item groups.
 */
public class ItemGroup{

    private String itemGroup;
    private String itemGroupName;
    private String category;
    /**
     * The count is whatever the caller passed; nothing here recounts items.
     */
    private int noOfItems;

    public ItemGroup(String itemGroup, String itemGroupName, String category,
                     int noOfItems) {
        this.itemGroup = itemGroup;
        this.itemGroupName = itemGroupName;
        this.category = category;
        this.noOfItems = noOfItems;
    }

    public String getItemGroup() {
        return itemGroup;
    }

    public String getItemGroupName() {
        return itemGroupName;
    }

    public String getCategory() {
        return category;
    }

    public int getNoOfItems() {
        return noOfItems;
    }

}
