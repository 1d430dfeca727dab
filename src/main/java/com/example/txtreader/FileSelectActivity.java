/*
 * Builds a folder tree in memory from the found-book records and browses it with a stack. Opening
 * a folder pushes the shown list onto parents, and back pops it until the top is reached, where
 * the inherited back handling takes over. The result is set to OK with an empty intent at
 * creation, so every way out reports OK.
 */
package com.example.txtreader;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.example.txtreader.data.BookDao;
import com.example.txtreader.model.FolderItem;
import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.ui.BookListAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * The folders of the found .txt files that are not on the shelf, as a tree: a tap opens a folder,
 * back goes up, and a folder's add button makes a group of all the books below it. The books of
 * the folder shown have the selection mode of the import screens.
 */
public class FileSelectActivity extends ImportListActivity implements BookListAdapter.ItemClickListener {

    //the lists above the one shown
    private final LinkedList<List<Object>> parents = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showList(loadTree(), this);
        setResult(RESULT_OK, new Intent());
    }

    /**
     * The top of the tree: each storage root's folders and books, from the records' parent_path;
     * folders of the same name on two roots stay apart.
     */
    private List<Object> loadTree() {
        // top is a nameless holder whose children become the first list shown. Each book walks
        // down its parent_path, creating missing folders; for example, "novels/old" adds folder
        // novels, which holds folder old, which holds the book.
        FolderItem top = new FolderItem();
        for (TxtInfo book : BookDao.getFoundBooks(getContentResolver(), "parent_path, book_name")) {
            FolderItem folder = top;
            // An empty or null parent path leaves the book in the top list.
            for (String name : TextUtils.isEmpty(book.getParentPath()) ? new String[0] : book.getParentPath().split("/")) {
                folder = child(folder, name, book.getSdRoot());
            }
            folder.children.add(book);
        }
        return top.children;
    }

    private static FolderItem child(FolderItem folder, String name, String root) {
        for (Object o : folder.children) {
            if (o instanceof FolderItem && ((FolderItem) o).name.equals(name) && TextUtils.equals(((FolderItem) o).root, root)) {
                return (FolderItem) o;
            }
        }
        FolderItem child = new FolderItem();
        child.name = name;
        child.root = root;
        // New folders go in at index 0, so every list shows its folders before its books, in
        // reverse order of first appearance.
        folder.children.add(0, child);
        return child;
    }

    @Override
    public void onClick(View view, int position, Object object) {
        // the selection holds positions of the folder shown
        leaveSelection();
        parents.push(adapter.getItems());
        show(((FolderItem) object).children);
    }

    @Override
    public void onBackPressed() {
        // In selection mode, or at the top of the tree, the parent class decides: it leaves
        // selection or closes the screen.
        if (parents.isEmpty() || adapter.getSelectionMode() != 0) {
            super.onBackPressed();
        } else {
            show(parents.pop());
        }
    }

    private void show(List<Object> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        showEmpty();
    }
}
