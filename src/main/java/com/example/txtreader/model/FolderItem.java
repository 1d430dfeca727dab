/*
 * Node of a folder tree of found text files; children mixes FolderItem and TxtInfo, so each
 * element's type must be checked before use.
 */
package com.example.txtreader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of found .txt files: its sub-folders (FolderItem) and books (TxtInfo).
 */
public class FolderItem {
    public String name;
    /** The storage root that the folder is on. */
    public String root;
    public List<Object> children = new ArrayList<>();
    public boolean inSelection;
}
