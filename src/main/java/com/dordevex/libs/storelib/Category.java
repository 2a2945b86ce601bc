/*
 * Holds one item category: its code, its display name and an item count, all set once by the
 * constructor.
 */
package com.dordevex.libs.storelib;

/**
 * Data object keeping track of item categories.
 */
public class Category {

    private String category;
    private String categoryName;
    private int noOfItems;

    public Category(String category, String categoryName, int noOfItems) {
        this.category = category;
        this.categoryName = categoryName;
        this.noOfItems = noOfItems;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryName() {
        return categoryName;
    }

}
