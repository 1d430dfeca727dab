/*
 * Subclasses build their item list and hand it to showList in onCreate. That call inflates the
 * layout, creates the adapter and wires the action bar, and every other method here relies on the
 * adapter and views it sets. The bar's visibility follows the adapter's mode through the selection
 * listener. The empty note is refreshed after every change that can take rows away.
 */
package com.example.txtreader;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.txtreader.data.DayNightMode;
import com.example.txtreader.ui.BookListAdapter;

import java.util.List;

/**
 * What both import screens share: a list of found books on layout import_list, in which a long
 * press on a book starts selection mode, whose bar adds the selected books to the shelf, deletes
 * their files, selects all or leaves selection; back leaves it too.
 */
abstract class ImportListActivity extends BoboboAy implements View.OnClickListener {

    /**
     * Package-private so the subclasses can read items and selection state; it is null until
     * showList runs.
     */
    BookListAdapter adapter;
    private View actions;
    private View emptyView;

    /**
     * Shows the items; taps on folder rows go to the click listener, if any.
     */
    void showList(List<Object> items, BookListAdapter.ItemClickListener clickListener) {
        // The theme goes before setContentView, or the inflated views would not use it.
        setTheme(DayNightMode.isNightTime(this) ? R.style.dt : R.style.dr);
        setContentView(R.layout.import_list);
        actions = findViewById(R.id.import_actions);
        emptyView = findViewById(R.id.import_empty);
        for (int id : new int[]{R.id.import_add, R.id.import_delete, R.id.import_all, R.id.import_leave}) {
            findViewById(id).setOnClickListener(this);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.import_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookListAdapter(items, recyclerView, this, clickListener);
        adapter.setSelectionListener(new BookListAdapter.SelectionListener() {
            @Override
            public void onSelectionModeChanged(int mode) {
                // Mode 0 means no selection; any other mode shows the bar.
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
                showEmpty();
            }

            @Override
            public void onGroupRemoved(String title) {
            }
        });
        recyclerView.setAdapter(adapter);
        showEmpty();
    }

    /**
     * A note stands in for an empty list.
     */
    void showEmpty() {
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Add and delete fall through to leave selection and refresh the empty note, since both
        // can take rows out. Select-all returns early, so the bar stays open. The leave button
        // matches no branch and only falls through.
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
        showEmpty();
    }

    void leaveSelection() {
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
}
