package com.example.txtreader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.u;
import android.view.View;

import com.example.txtreader.data.BookDao;
import com.example.txtreader.data.DayNightMode;
import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.ui.BookListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the found .txt files that are not on the shelf, under a header per first letter. A long
 * press starts selection mode, whose bar adds or deletes the selected books.
 */
public class SearchTxtActivity extends BoboboAy implements View.OnClickListener {

    BookListAdapter adapter;
    private View actions;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(DayNightMode.isNightTime(this) ? R.style.dt : R.style.dr);
        setContentView(R.layout.import_list);
        actions = findViewById(R.id.import_actions);
        emptyView = findViewById(R.id.import_empty);
        for (int id : new int[]{R.id.import_add, R.id.import_delete, R.id.import_all, R.id.import_leave}) {
            findViewById(id).setOnClickListener(this);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.import_list);
        recyclerView.setLayoutManager(new u(this));
        adapter = new BookListAdapter(loadItems(), recyclerView, this);
        adapter.setSelectionListener(new BookListAdapter.SelectionListener() {
            @Override
            public void onSelectionModeChanged(int mode) {
                actions.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
            }
        });
        adapter.setActionListener(new BookListAdapter.ActionListener() {
            @Override
            public boolean onItemRemoved(int position) {
                return true;
            }

            @Override
            public void onEmpty() {
                emptyView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onGroupRemoved(String title) {
            }
        });
        recyclerView.setAdapter(adapter);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The found files with if_opened 0, as a header (the first letter) before each letter's books.
     */
    private List<Object> loadItems() {
        List<Object> items = new ArrayList<>();
        String letter = null;
        for (TxtInfo book : BookDao.getFoundBooks(getContentResolver(), "book_name_firstletter, book_name")) {
            if (!book.getFirstLetter().equals(letter)) {
                letter = book.getFirstLetter();
                items.add(letter);
            }
            items.add(book);
        }
        return items;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.import_add) {
            adapter.removeSelectedRecords();
        } else if (id == R.id.import_delete) {
            adapter.deleteSelectedFiles();
        } else if (id == R.id.import_all) {
            adapter.selectAllBooks();
            return;
        }
        leaveSelection();
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void leaveSelection() {
        adapter.setSelectionMode(0);
        adapter.clearSelection();
        actions.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (adapter.getSelectionMode() != 0) {
            leaveSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putExtra("searchtxt_notify_update", adapter.isDataChanged()));
        super.finish();
    }
}
