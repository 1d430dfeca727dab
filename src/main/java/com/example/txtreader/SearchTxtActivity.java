/*
 * Builds a flat list in which each first-letter String header is followed by that letter's books,
 * relying on the query's sort by first letter. On finish it reports whether the adapter changed
 * any data.
 */
package com.example.txtreader;

import android.content.Intent;
import android.os.Bundle;

import com.example.txtreader.data.BookDao;
import com.example.txtreader.model.TxtInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the found .txt files that are not on the shelf, under a header per first letter, with the
 * selection mode of the import screens.
 */
public class SearchTxtActivity extends ImportListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No click listener is given, as this list holds no folder rows.
        showList(loadItems(), null);
    }

    /**
     * The found files with if_opened 0, as a header (the first letter) before each letter's books.
     */
    private List<Object> loadItems() {
        List<Object> items = new ArrayList<>();
        String letter = null;
        for (TxtInfo book : BookDao.getFoundBooks(getContentResolver(), "book_name_firstletter, book_name")) {
            // letter starts as null, so the first book always gets a header; books with letters A,
            // A, B give A, book, book, B, book.
            if (!book.getFirstLetter().equals(letter)) {
                letter = book.getFirstLetter();
                items.add(letter);
            }
            items.add(book);
        }
        return items;
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putExtra("searchtxt_notify_update", adapter.isDataChanged()));
        super.finish();
    }
}
