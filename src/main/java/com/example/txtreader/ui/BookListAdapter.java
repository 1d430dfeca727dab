/*
 * Shows a mixed list of group title strings, folder entries and book entries in a RecyclerView,
 * with one layout for each of the three row types. Tapping a book either adds it to the library
 * through the content resolver, or drops it from the list and opens it in ReadActivity. A folder's
 * add button files every book under that folder into a new or existing library folder, after a
 * confirmation dialog. A long press toggles selection mode, where check boxes fill
 * selectedPositions; the batch methods then save those books to the library or delete them from
 * both the provider and disk. Book rows leave the list through removeItem, which also drops a
 * group title left empty and reports to the ActionListener, while callers set dataChanged for the
 * host to query.
 */
package com.example.txtreader.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.R;
import com.example.txtreader.ReadActivity;
import com.example.txtreader.SearchTxtActivity;
import com.example.txtreader.data.BookDao;
import com.example.txtreader.data.DayNightMode;
import com.example.txtreader.data.FileNameUtil;
import com.example.txtreader.data.FolderDao;
import com.example.txtreader.data.Logger;
import com.example.txtreader.data.UiHelper;
import com.example.txtreader.model.BookGroup;
import com.example.txtreader.model.FolderItem;
import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 书籍列表的adapter
 */
public class BookListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    /**
     * 0 is normal mode, where each book row has its add and read buttons wired; 1 is selection
     * mode, where each book row has a check box; onLongClick and setSelectionMode switch between
     * them.
     */
    private int selectionMode = 0; //是否处于选择模式
    /**
     * String entries are group titles, FolderItem entries are folders, and any other entry is cast
     * to TxtInfo; row types and positions are read from this list on every call, so edits must be
     * followed by a notify call.
     */
    private List<Object> items;
    private ContentResolver resolver;
    //当前数据是否发生过变化
    private boolean dataChanged = false;
    //是否有文件不存在
    private boolean fileMissing = false;
    /**
     * When this is a SearchTxtActivity, book rows show their directory, and removeItem also drops
     * a lone book that sits between two titles, together with its title.
     */
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Adapter positions of checked book rows, filled by onCheckedChanged, selectAllBooks and
     * onLongClick, and cleared after each batch operation.
     */
    private List<Integer> selectedPositions;
    /**
     * Left null by the three-argument constructor, in which case onClick ignores folder rows,
     * including their add buttons.
     */
    private ItemClickListener itemClickListener;
    private SelectionListener selectionListener;
    private ActionListener actionListener;
    private ItemTouchListener touchListener;

    /**
     * While set, removeSelectedRecords only shows a toast and returns.
     */
    private boolean deleting = false; //正在删除，再有删除请求时提示不能删

    /**
     * 修复书籍，如果书库中不存在则加进去
     */
    private int repairBook(TxtInfo book, int position) {
        // Three cases: a missing file is reported and its library row is deleted by path, a file
        // absent from the library has its summary and charset read and is inserted, and a book
        // already present only gets a toast; in each case the row then leaves the list.
        if (!new File(book.getPath()).exists()) {
            String message = context.getResources().getString(R.string.d9);
            Toast.makeText(context, String.format(message, book.getTitle()), Toast.LENGTH_LONG).show();
            resolver.delete(TxtReaderContentProvider.BookTable2.uri, "book_path = ?", new String[]{book.getPath()});
            // onClick reads this flag and then resets it, so the success toast is not shown over
            // the missing-file message.
            fileMissing = true;
        } else if (!BookDao.existsBook(book.getPath(), resolver)) {
            // readBookInfo's result is used as the summary at index 0 and the charset at index 1.
            String[] array = FileNameUtil.readBookInfo(new File(book.getPath()));
            book.setSummary(array[0]);
            book.setCharset(array[1]);
            BookDao.insertBook(book, resolver);
        } else {
            Toast.makeText(context, R.string.a0, Toast.LENGTH_LONG).show();
        }
        if (!dataChanged) {
            dataChanged = true;
        }
        // Returns removeItem's count, 1 or 2 list entries.
        return removeItem(position);
    }

    /**
     * 弹出删除或添加到书库的dialog
     *
     * @param msgId    弹窗提示语id
     */
    private void showDeleteDialog(int position, int folder, int msgId) {
        // The dialog uses the dark Holo theme when DayNightMode reports night time, and the light
        // Holo theme otherwise.
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                DayNightMode.isNightTime(context) ? android.R.style.Theme_Holo_Dialog_NoActionBar : android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        builder.setMessage(msgId)
                .setPositiveButton(R.string.ee, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position and folder are captured when the dialog is built; the
                        // FolderItem is only fetched when the user confirms.
                        FolderItem item = (FolderItem) items.get(position);
                        int folderId;
                        //文件夹已存在时直接使用其id
                        if (msgId == R.string.a8) {
                            folderId = folder;
                        } else {  //否则新建文件夹
                            // The new library group is named after the folder row, and the id
                            // returned by insertFolder becomes the target.
                            BookGroup group = new BookGroup();
                            group.setName(item.name);
                            folderId = FolderDao.insertFolder(group, resolver);
                        }
                        List<TxtInfo> books = new ArrayList<>();
                        // Walks the whole subtree, so books in nested folders all land in this
                        // single library folder.
                        collectBooks(folderId, books, item.children);
                        if (BookDao.saveBooks(books, resolver)) {
                            //添加成功时，从列表移除该文件项并通知界面更新
                            items.remove(item);
                            // A full refresh is needed because removing the folder shifts every
                            // later position, and bindItem stored those positions in view tags.
                            notifyDataSetChanged();
                            if (!dataChanged) {
                                dataChanged = true;
                            }
                            // onEmpty fires only when this folder was the last entry of any kind.
                            if (actionListener != null && items.size() == 0) {
                                actionListener.onEmpty();
                            }
                            Toast.makeText(context, R.string.ce, Toast.LENGTH_SHORT).show();
                        } else {
                            // On failure the folder stays in the list and dataChanged is left as
                            // it was.
                            Toast.makeText(context, R.string.cd, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.c9, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //文件夹已存在时，取消后以另一提示语再次弹出
                        if (msgId == R.string.a8) {
                            // Declining the existing-folder prompt asks again with the new-folder
                            // prompt; declining that second prompt just closes it, so each add
                            // shows at most two dialogs.
                            showDeleteDialog(position, folder, R.string.a5);
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * 收集子文件夹下面的所有书籍
     *
     * @param folderId 新建或已存在的文件夹
     */
    private void collectBooks(int folderId, List<TxtInfo> books, List<Object> children) {
        // Any child that is not a TxtInfo is cast to FolderItem and searched recursively; every
        // book found gets the folder id as a string and is added to the shared books list.
        for (Object txt : children) {
            if (txt instanceof TxtInfo) {
                TxtInfo book = (TxtInfo) txt;
                //整个子文件夹下面的所有书都放到一个新建或已存在的文件夹下面
                book.setBookFolderId(folderId + "");
                books.add(book);
            } else {
                collectBooks(folderId, books, ((FolderItem) txt).children);
            }
        }
    }

    /**
     * 计算文件夹中总的书籍数
     */
    private int countBooks(List<Object> items) {
        // Counts every non-folder entry and recurses into folders, so a folder holding one book
        // plus a subfolder with two books reports 3.
        int count = 0;
        for (Object obj : items) {
            if (obj instanceof FolderItem) {
                count += countBooks(((FolderItem) obj).children);
            } else {
                count++;
            }
        }
        return count;
    }


    /**
     * 删除标题下没有item的的标题以及该item
     */
    private int removeItem(int position) {
        //根据上下是否为标题来判断该分组下是否还有书籍
        boolean isSearchActivity = context instanceof SearchTxtActivity;
        // 1 when only the book is removed, 2 when its group title goes with it.
        int removeCount = 1;
        // && binds tighter than ||, so the group case is either a search-screen book between two
        // titles or the last row with a title just above it; for example, in ["A", b1, "B", b2],
        // removeItem(3) removes b2 and "B".
        if (position != 0 && (isSearchActivity && position != getItemCount() - 1 && items.get(position - 1) instanceof String
                && items.get(position + 1) instanceof String || position == getItemCount() - 1 && items.get(position - 1) instanceof String)) {
            if (actionListener != null) {
                // Reported before any removal, while the title is still at position - 1.
                actionListener.onGroupRemoved((String) items.get(position - 1));
            }
            // The book is removed first, so position - 1 still points at its title.
            items.remove(position);
            items.remove(position - 1);
            //如果只剩一个标题，则说明所有文件已经删完，此时把该标题一并删掉
            if (items.size() == 1 && items.get(0) instanceof String) {
                items.clear();
            }
            removeCount = 2;
        } else {
            // Single removal, as when the neighbours of the book are other books.
            items.remove(position);
            if (items.size() == 1 && items.get(0) instanceof String) {
                items.clear();
            }
            // onItemRemoved gets the position the book had; the whole-group branch reports
            // onGroupRemoved instead.
            if (actionListener != null) {
                actionListener.onItemRemoved(position);
            }
        }
        return removeCount;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 取得item的布局
     */
    public ItemViewHolder inflateItemView(ViewGroup parent, int type) {
        int id;
        // Follows getItemViewType: 0 is a title, 2 is a folder, and anything else is a book
        // layout.
        if (type == 0) { // 分组标题
            id = R.layout.b6;
        } else if (type == 2) {  //文件夹类型
            id = R.layout.ao;
        } else {
            id = R.layout.b7;
        }
        View view = LayoutInflater.from(context).inflate(id, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from inflateItemView, so the cast holds.
        bindItem((ItemViewHolder) holder, position);
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public void setTouchListener(ItemTouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * 填充数据
     */
    public void bindItem(ItemViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            holder.titleView.setText((String) items.get(position));
        } else if (getItemViewType(position) == 2) {
            FolderItem item = (FolderItem) items.get(position);
            holder.nameView.setText(item.name);
            // Recounts the whole subtree on each bind, so nested books count too.
            int booksCount = countBooks(item.children);
            holder.countView.setText(String.format(context.getString(R.string.ey), booksCount));
            // The row and add button carry the position in their tags, which onClick reads back.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);
            // Folders in selection mode hide their add button, so only the row click remains.
            if (item.inSelection) {
                holder.addButton.setVisibility(View.GONE);
            } else {
                holder.addButton.setVisibility(View.VISIBLE);
                holder.addButton.setOnClickListener(this);
                holder.addButton.setTag(position);
            }

        } else {
            final TxtInfo info = (TxtInfo) items.get(position);
            holder.nameView.setText(info.getTitle());
            holder.dateView.setText(info.getCreateDate());
            String length;
            if (info.getLength() < 1024) {
                // Below 1024 the size shows as whole bytes, e.g. "500 B".
                length = info.getLength() + " B";
            } else {
                // Scaled to KB, then to MB past 1024 KB: 1536 bytes gives "1.50 KB" and 3145728
                // bytes gives 3072 KB, then "3.00 MB", rounded to two decimals with HALF_DOWN.
                float size = info.getLength() * 1f / 1024;
                String unit = " KB";
                if (size > 1024) {
                    size /= 1024;
                    unit = " MB";
                }
                length = new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_DOWN).toString() + unit;
            }
            holder.sizeView.setText(length);
            // The divider is hidden on the last row and above a group title, so each group ends
            // without a line.
            if (position == getItemCount() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                if (getItemViewType(position + 1) == 0) {
                    holder.dividerView.setVisibility(View.GONE);
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            }

            if (context instanceof SearchTxtActivity) {
                String path = info.getPath();
                // Keeps the directory with its trailing slash: "/sdcard/books/a.txt" shows
                // "/sdcard/books/".
                path = path.substring(0, path.lastIndexOf("/") + 1);
                holder.pathView.setText(path);
            } else {
                holder.pathView.setVisibility(View.GONE);
            }
            //按钮点击事件
            if (selectionMode == 0) {
                // In normal mode both buttons get this row's position as their tag, so a recycled
                // holder never acts on its old row.
                holder.checkBox.setVisibility(View.GONE);
                holder.addButton.setTag(position);
                holder.readButton.setTag(position);
                holder.addButton.setOnClickListener(this);
                holder.readButton.setOnClickListener(this);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The tag is set before setChecked because a recycled holder still has this
                // adapter as its listener; the callback then sees this row's position, and the
                // state comes from selectedPositions, so the callback only confirms it.
                holder.checkBox.setTag(position);
                if (selectedPositions.contains(position)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                holder.checkBox.setOnCheckedChangeListener(this);
            }

            //长按和触摸监听
            holder.itemView.setTag(position);
            // Long press toggles selection mode; touches are forwarded to touchListener.
            holder.itemView.setOnLongClickListener(this);
            holder.itemView.setOnTouchListener(this);
        }
    }


    public void setItems(List<Object> items) {
        // Swaps the list without notifying or clearing selectedPositions, so the caller must
        // refresh.
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for a title String, 2 for a FolderItem, 1 for anything else.
        return items.get(position) instanceof String ? 0 : (items.get(position) instanceof FolderItem ? 2 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }


    /**
     * 获取数据集合
     */
    public List<Object> getItems() {
        // Returns the live list, so changes made outside go straight into what the adapter shows.
        return items;
    }

    /**
     * 获取已选择的items
     */
    public List<Integer> getSelectedPositions() {
        // The live list, holding adapter positions in no fixed order until a batch method sorts
        // it.
        return selectedPositions;
    }

    /**
     * 设置选择模式，0普通模式，1选择模式
     */
    public void setSelectionMode(int mode) {
        // Keeps each FolderItem's inSelection in step with the mode so bindItem can hide or show
        // its add button.
        this.selectionMode = mode;
        // Nothing is notified here, so rows only change after the caller refreshes the list; the
        // selection is kept.
        if (this.selectionMode == 0) {
            for (Object o : items) {
                if (o instanceof FolderItem) {
                    ((FolderItem) o).inSelection = false;
                }
            }
        } else {
            for (Object o : items) {
                if (o instanceof FolderItem) {
                    ((FolderItem) o).inSelection = true;
                }
            }
        }

    }

    /**
     * 当前数据是否变化过
     */
    public boolean isDataChanged() {
        // Set by the add, read, folder-add and batch removal paths; nothing in this class sets it
        // back to false once it is true.
        return dataChanged;
    }


    public int getSelectionMode() {
        return selectionMode;
    }


    /**
     * The resolver is taken from the context once, and the selection starts empty.
     */
    public BookListAdapter(List<Object> items, RecyclerView recyclerView, Context context) {
        this.items = items;
        this.context = context;
        resolver = context.getContentResolver();
        this.recyclerView = recyclerView;
        selectedPositions = new ArrayList<>();
    }

    public BookListAdapter(List<Object> items, RecyclerView recyclerView,
                           Context context, ItemClickListener clickListener) {
        // Adds the folder click callback on top of the basic setup.
        this(items, recyclerView, context);
        itemClickListener = clickListener;
    }

    /**
     * 判断当前列表中是否有书籍，如果没有，退出选择模式
     */
    public void exitSelectionIfEmpty() {
        // Only a TxtInfo keeps selection mode alive; titles and folders don't count.
        boolean hasBook = false;
        for (Object object : items) {
            if (object instanceof TxtInfo) {
                hasBook = true;
                break;
            }
        }
        if (hasBook) {
            return;
        }
        // The mode only resets when a selectionListener is set; folder inSelection flags and the
        // displayed rows are left as they are.
        if (selectionListener != null) {
            selectionMode = 0;
            selectionListener.onSelectionModeChanged(selectionMode);
        }
    }

    /**
     * 全选
     */
    public void selectAllBooks() {
        // Only book rows bind check boxes, so titles and folders are skipped; the full refresh
        // redraws every box from the new list.
        selectedPositions.clear();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof TxtInfo) {
                selectedPositions.add(i);
            }
        }
        notifyDataSetChanged();
    }


    /**
     * 清除选中数据,并更新
     */
    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * 批量删除record
     */
    public void removeSelectedRecords() {
        // Rejects a request while an earlier one is still marked as running.
        if (deleting) {
            UiHelper.showToast(context, R.string.cg, Toast.LENGTH_SHORT);
        } else {
            long start = System.currentTimeMillis();
            deleting = true;
            // Ascending order is needed for the shifting offset used in the loops below.
            Collections.sort(selectedPositions);
            int removedCount = 0;
            List<TxtInfo> recordList = new ArrayList<>();
            // This pass only gathers books, and removedCount is still 0, so position equals i.
            for (Integer i : selectedPositions) {
                Integer position = i - removedCount;
                if (items.get(position) instanceof TxtInfo) {
                    //如果直接删除文件，则加到书架上
                    TxtInfo info = (TxtInfo) items.get(position);
                    String[] array = FileNameUtil.readBookInfo(new File(info.getPath()));
                    info.setSummary(array[0]);
                    info.setCharset(array[1]);
                    recordList.add(info);
                }
            }
            //保存删除的书籍到书架
            if (BookDao.saveBooks(recordList, resolver)) {
                // Each removal shifts later rows up by 1 or 2, so the offset grows; for example,
                // ["A", b1, b2, "B", b3] with 1, 2, 4 selected removes b1 at 1, b2 at 1, then b3
                // and "B" at 2, leaving ["A"], which is cleared.
                removedCount = 0;
                for (Integer i : selectedPositions) {
                    Integer position = i - removedCount;
                    if (items.get(position) instanceof TxtInfo) {
                        int removeCount = removeItem(position);
                        if (!dataChanged) {
                            dataChanged = removeCount != -1;
                        }
                        if (removeCount != -1) {
                            removedCount += removeCount;
                        }
                    }
                }
                UiHelper.showToast(context, R.string.ce, Toast.LENGTH_LONG);
            }
            // Logs how many books were selected and how long the save and removal took.
            Logger.info("ABC", selectedPositions.size() + "books cost time:" + (System.currentTimeMillis() - start));
            deleting = false;
            // The selection is cleared even when saving failed and the list was left unchanged.
            selectedPositions.clear();
        }
    }


    public void deleteSelectedFiles() {
        // Sorted ascending so the same shifting offset as in removeSelectedRecords finds each row
        // after earlier removals.
        Collections.sort(selectedPositions);
        int removedCount = 0;
        ArrayList<ContentProviderOperation> opList = new ArrayList<>();
        for (Integer i : selectedPositions) {
            Integer position = i - removedCount;
            if (items.get(position) instanceof TxtInfo) {
                TxtInfo record = (TxtInfo) items.get(position);
                // Queues a provider delete by path, so the rows go in batches rather than one call
                // per book.
                opList.add(ContentProviderOperation
                        .newDelete(TxtReaderContentProvider.BookTable2.uri)
                        .withSelection("book_path = ?",
                                new String[]{record.getPath()}).build());
                //操作数量达到上限时先批量提交
                if (opList.size() >= 400) {
                    // Exceptions here are only printed; the queue is cleared either way and the
                    // loop goes on.
                    try {
                        resolver.applyBatch("com.example.txtreader", opList);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    opList.clear();
                }
                // record was fetched before removeItem, so its path is still at hand for the file
                // delete below.
                removedCount += removeItem(position);

                if (!dataChanged) {
                    dataChanged = removedCount != 0;
                }

                // Deletes the file from storage after its row has left the list.
                new File(record.getPath()).delete();
            }
        }
        try {
            // The final batch holds the remaining operations, possibly none, and its outcome alone
            // picks the success or failure toast.
            resolver.applyBatch("com.example.txtreader", opList);
            UiHelper.showToast(context, R.string.bu, Toast.LENGTH_LONG);
        } catch (RemoteException e) {
            e.printStackTrace();
            UiHelper.showToast(context, R.string.br, Toast.LENGTH_LONG);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            UiHelper.showToast(context, R.string.br, Toast.LENGTH_LONG);
        }
        selectedPositions.clear();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // bindItem set this tag to the row position.
        Integer currentPosition = (Integer) buttonView.getTag();
        if (isChecked) {
            if (!selectedPositions.contains(currentPosition)) {
                selectedPositions.add(currentPosition);
            }
        } else {
            if (selectedPositions.contains(currentPosition)) {
                // currentPosition is an Integer, so this calls remove(Object) and drops that
                // value, not the entry at that index.
                selectedPositions.remove(currentPosition);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Integer position = (Integer) v.getTag();
        // Skips views whose tags point past the end of a list that removals have already
        // shortened.
        if (position < getItemCount()) {
            if (items.get(position) instanceof TxtInfo) {
                final TxtInfo info = (TxtInfo) items.get(position);
                if (v.getId() == R.id.ez) {//添加进书库
                    // repairBook already removed the row, so the full refresh rebinds every tag.
                    int removeCount = repairBook(info, position);
                    notifyDataSetChanged();
                    if (removeCount > 0) {
                        // When the file was missing, its message is already showing, so only the
                        // flag is reset.
                        if (!fileMissing) {
                            Toast.makeText(context, R.string.ce, Toast.LENGTH_LONG).show();
                        } else {
                            fileMissing = false;
                        }
                        if (actionListener != null && items.size() == 0) {
                            actionListener.onEmpty();
                        }
                    }
                } else if (v.getId() == R.id.fq) { //从列表移除并直接打开阅读
                    // For a missing file, the library row and the list row are both dropped and no
                    // reader opens.
                    if (!new File(info.getPath()).exists()) {
                        String message = context.getResources().getString(R.string.d9);
                        Toast.makeText(context, String.format(message, info.getTitle()), Toast.LENGTH_LONG).show();
                        resolver.delete(TxtReaderContentProvider.BookTable2.uri, "book_path = ?", new String[]{info.getPath()});
                        removeItem(position);
                        notifyDataSetChanged();
                        if (!dataChanged) {
                            dataChanged = true;
                        }
                    } else {
                        // The row leaves the list before the reader starts, and info still holds
                        // the book to pass along.
                        removeItem(position);
                        notifyDataSetChanged();
                        if (!dataChanged) {
                            dataChanged = true;
                        }
                        Intent intent = new Intent(context, ReadActivity.class);
                        intent.putExtra("txt_info", info);
                        // NEW_TASK lets startActivity work from a Context that is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        if (actionListener != null && items.size() == 0) {
                            actionListener.onEmpty();
                        }
                    }
                }
            } else if (items.get(position) instanceof FolderItem) {
                if (itemClickListener != null) {
                    if (v.getId() == R.id.ez) {
                        // -1 from getFolderId means no library folder has this name, which picks
                        // the new-folder prompt; otherwise the existing-folder prompt is shown.
                        int folderId = FolderDao.getFolderId(resolver,
                                ((FolderItem) items.get(position)).name);
                        showDeleteDialog(position, folderId,
                                folderId == -1 ? R.string.a5 : R.string.a8);
                    } else {
                        // A folder row click is handed to the host along with its FolderItem.
                        itemClickListener.onClick(v, position, items.get(position));
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Integer position = (Integer) v.getTag();
        // Entering selection mode starts a fresh selection holding only the pressed row and marks
        // every folder as in selection, so bindItem hides their add buttons.
        if (selectionMode == 0) {
            selectionMode = 1;
            if (selectedPositions == null) {
                selectedPositions = new ArrayList<>();
            } else {
                selectedPositions.clear();
            }
            selectedPositions.add(position);
            for (Object obj : items) {
                if (obj instanceof FolderItem) {
                    ((FolderItem) obj).inSelection = true;
                }
            }
        } else {
            // Leaving selection mode drops the whole selection and restores the folders' add
            // buttons.
            selectionMode = 0;
            selectedPositions.clear();
            for (Object o : items) {
                if (o instanceof FolderItem) {
                    ((FolderItem) o).inSelection = false;
                }
            }
        }
        if (selectionListener != null) {
            selectionListener.onSelectionModeChanged(selectionMode);
        }
        // A full refresh switches every book row between buttons and check boxes; returning true
        // consumes the long press.
        notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so clicks and long presses still fire after the listener has seen the
        // event.
        if (touchListener != null) {
            touchListener.onItemTouch(v, event);
        }
        return false;
    }

    /**
     * One holder type serves all three layouts; views a layout lacks stay null, and each bindItem
     * branch reads only the fields for its row type.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView titleView;
        TextView sizeView;
        TextView dateView;
        TextView dividerView;
        TextView pathView;
        TextView countView;
        TextView addButton;
        TextView readButton;
        CheckBox checkBox;

        public ItemViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.fm);
            nameView = (TextView) view.findViewById(R.id.bf);
            sizeView = (TextView) view.findViewById(R.id.fn);
            dateView = (TextView) view.findViewById(R.id.fo);
            dividerView = (TextView) view.findViewById(R.id.ey);
            pathView = (TextView) view.findViewById(R.id.fp);
            countView = (TextView) view.findViewById(R.id.ex);
            addButton = (TextView) view.findViewById(R.id.ez);
            readButton = (TextView) view.findViewById(R.id.fq);
            checkBox = (CheckBox) view.findViewById(R.id.bu);
        }
    }

    /**
     * item点击事件回调
     */
    public interface ItemClickListener {
        /**
         * Receives folder row clicks with the FolderItem as object.
         */
        void onClick(View view, int position, Object object);
    }

    /**
     * 选择模式改变监听
     */
    public interface SelectionListener {
        /**
         * Receives 0 or 1 after onLongClick or exitSelectionIfEmpty changes the mode.
         */
        void onSelectionModeChanged(int mode);
    }

    /**
     * 添加进书库或删除后的回调
     */
    public interface ActionListener {
        /**
         * Called by removeItem with the book's former position when only the book was removed.
         */
        boolean onItemRemoved(int position);

        /**
         * Called when an add or read action leaves the list with no entries.
         */
        void onEmpty();

        /**
         * Called with the title of a group whose last book was removed, before the title leaves
         * the list.
         */
        void onGroupRemoved(String title);
    }

    /**
     * 触摸事件回调
     */
    public interface ItemTouchListener {
        /**
         * Receives every touch on a book row, forwarded from onTouch.
         */
        boolean onItemTouch(View v, MotionEvent event);
    }
}
