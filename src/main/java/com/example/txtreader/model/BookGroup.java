/*
 * Plain mutable holder for one shelf group and its list state; the book count is kept by hand
 * beside an optional list of its books.
 */
package com.example.txtreader.model;

import java.util.List;

/**
 * A group of books on the shelf, stored in the folder table.
 */
public class BookGroup {
    private int id;
    private String name;
    private int sequence;
    private int count;
    private boolean expanded;
    //null until the group's books are loaded
    private List<TxtInfo> books;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * increaseCount and decreaseCount change the stored number only, so count and books.size() can
     * differ until updateCount runs.
     */
    public void increaseCount() {
        count++;
    }

    public void decreaseCount() {
        count--;
    }

    public void updateCount() {
        // Needs setBooks to have been called with a list; while books is null this throws
        // NullPointerException.
        count = books.size();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<TxtInfo> getBooks() {
        return books;
    }

    public void setBooks(List<TxtInfo> books) {
        this.books = books;
    }
}
