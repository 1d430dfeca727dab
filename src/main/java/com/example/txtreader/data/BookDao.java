/*
 * Reads and writes the bookshelf through the app's content provider. BookTable holds shelved books
 * keyed by file path, with the charset in book_place1, the value read back as word count in
 * book_place2 and the group id in book_place3. BookTable2 holds scanned files whose if_opened flag
 * records whether they are shelved. Inserting a book sets that flag to 1 and removing it sets it
 * back to 0, so getFoundBooks lists only unshelved files. insertBook fills chapter data on a
 * background thread after the row exists.
 */
package com.example.txtreader.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class BookDao {

    /**
     * 统计某一组里的书的数目
     */
    public static int countBooksInPlace(ContentResolver contentResolver, int aGroupId) {
        int count = 0;
        // The group id is matched as text against book_place3, and a null cursor counts as zero
        // books.
        Cursor cursor = contentResolver.query(TxtReaderContentProvider.BookTable.uri, null, "book_place3 = ?", new String[]{aGroupId + ""}, null);
        if (cursor == null) {
            count = 0;
        } else {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the stored record for aBookPath. When no row matches, it builds a record from the
     * file and inserts it, so a second call finds the row. Only the title, length, summary and
     * charset come from the file here.
     */
    public static TxtInfo loadBook(String aBookPath, ContentResolver aContentResolver) {

        TxtInfo txtInfo = new TxtInfo();
        txtInfo.setPath(aBookPath);
        Cursor cursor = aContentResolver.query(TxtReaderContentProvider.BookTable.uri, new String[]{
                "book_name",
                "book_summary",
                "book_chapters",
                "book_progress",
                "current_chapter_title",
                "book_length",
                "book_place1",
                "book_buf_begin"
        }, "book_path = ?", new String[]{aBookPath}, null);
        if (cursor == null || !cursor.moveToNext()) {
            if (cursor != null) {
                cursor.close();
            }
            //书目信息没有在数据库里，新建一个
            File file = new File(aBookPath);
            //把后缀名去掉
            if (file.getName().length() > 4) {
                // Drops the last four characters as the extension, so novel.txt becomes novel; a
                // name of four characters or fewer is kept whole.
                txtInfo.setTitle(file.getName().substring(0, file.getName().length() - 4));
            } else {
                txtInfo.setTitle(file.getName());
            }
            txtInfo.setLength(file.length());
            // readBookInfo is read with the summary at index 0 and the charset at index 1.
            String[] info = FileNameUtil.readBookInfo(file);
            txtInfo.setSummary(info[0]);
            txtInfo.setCharset(info[1]);
            insertBook(txtInfo, aContentResolver);
        } else {
            // The column indexes follow the projection order above; book_place1 at index 6 holds
            // the charset.
            txtInfo.setTitle(cursor.getString(0));
            txtInfo.setSummary(cursor.getString(1));
            txtInfo.setChapters(cursor.getString(2));
            txtInfo.setProgress(cursor.getDouble(3));
            txtInfo.setCurrentChapterTitle(cursor.getString(4));
            txtInfo.setLength(cursor.getLong(5));
            txtInfo.setCharset(cursor.getString(6));
            txtInfo.bufBegin = cursor.getLong(7);
            cursor.close();
        }
        return txtInfo;
    }

    /**
     * 获取所有未分组的书
     */
    public static List<TxtInfo> getAllBooks(Context aContext) {
        // Passing onlyUngrouped as true keeps only the rows whose book_place3 is null.
        return queryBooks(aContext, null, null, true);
    }

    /**
     * 获取指定书架下的书
     */
    public static List<TxtInfo> getBooksByPlace(Context aContext, int aPlace) {
        return queryBooks(aContext, "book_place3 = ? ", new String[]{aPlace + ""}, false);
    }

    /**
     * 获取已读完的书和没有读完的书（没有读完的在前）
     *
     * @param onlyUngrouped 为 true 时只取 book_place3 为空的书
     */
    public static List<TxtInfo> queryBooks(Context context, String selection, String[] selectionArgs, boolean onlyUngrouped) {
        ContentResolver contentResolver = context.getContentResolver();
        List<TxtInfo> finishedBooks = new ArrayList<>();
        List<TxtInfo> books = new ArrayList<>();
        // Rows come most recently read first. The projection order fixes the column indexes used
        // below, with _id last at index 10.
        Cursor cursor = contentResolver.query(TxtReaderContentProvider.BookTable.uri, new String[]{"book_name", "book_path", "book_progress", "book_summary", "current_chapter_title", "book_length", "book_place1", "book_buf_begin", "book_place2", "book_place3", "_id"}, selection, selectionArgs, "last_read_time desc");
        if (cursor != null) {

            while (cursor.moveToNext()) {
                // The ungrouped filter is applied here in Java, on book_place3 at index 9, not in
                // the query's selection.
                if (cursor.getColumnCount() >= 2 && (!onlyUngrouped || cursor.getString(9) == null)) {
                    String bookPath = cursor.getString(1);
                    // Rows whose file no longer exists are deleted from BookTable while the cursor
                    // is still open, so such books drop out of every later listing.
                    if (!new File(bookPath).exists()) {//要打开的文件不存在了  直接将bookTable中数据删除
                        contentResolver.delete(TxtReaderContentProvider.BookTable.uri, "book_path = ?", new String[]{bookPath});

                    } else {
                        TxtInfo book = new TxtInfo();
                        book.setTitle(cursor.getString(0));
                        book.setPath(bookPath);

                        double progress = cursor.getDouble(2);
                        // The double is rounded to two places with HALF_DOWN, so 33.3333 becomes
                        // 33.33. The unrounded value still decides the finished split below.
                        book.setProgress(new BigDecimal(progress).setScale(2, RoundingMode.HALF_DOWN).doubleValue());

                        book.setSummary(cursor.getString(3) == null ? "" : cursor.getString(3));
                        book.setCurrentChapterTitle(cursor.getString(4));
                        book.setLength(cursor.getLong(5));
                        book.setCharset(cursor.getString(6));
                        book.bufBegin = cursor.getLong(7);
                        book.setWordNum(cursor.getString(8));
                        book.setBookFolderId(cursor.getString(9));
                        book.setId(cursor.getInt(10));
                        // Books at 100 or more are held back and appended after the unfinished
                        // ones, so each part keeps its last-read order.
                        if (progress >= 100.0d) {
                            finishedBooks.add(book);
                        } else {
                            books.add(book);
                        }
                    }
                }
            }
            books.addAll(finishedBooks);
            cursor.close();
        }
        // A null cursor gives an empty list, never null.
        return books;

    }

    public static void deleteBooks(ContentResolver aContentResolver, List<TxtInfo> mSelectedBooks) {
        for (int bookDeleteIndex = 0; bookDeleteIndex < mSelectedBooks.size(); bookDeleteIndex++) {
            // Books are removed one at a time, with two provider calls each; no batch or
            // transaction spans the list.
            removeBook(aContentResolver, mSelectedBooks.get(bookDeleteIndex));
        }
    }

    /**
     * 从阅读列表中删除书籍
     */
    public static void removeBook(ContentResolver aResolver, TxtInfo aTxtInfo) {
        //删除这本书
        aResolver.delete(TxtReaderContentProvider.BookTable.uri, "book_path =? ", new String[]{aTxtInfo.getPath()});
        //更新缓存表中是否打开过字段
        ContentValues contentValues = new ContentValues();
        // Resetting if_opened to 0 brings the file back into the list getFoundBooks returns. The
        // delete and this update are separate calls.
        contentValues.put("if_opened", 0);
        aResolver.update(TxtReaderContentProvider.BookTable2.uri, contentValues, "book_path =? ", new String[]{aTxtInfo.getPath()});
    }

    /**
     * 书入库
     */
    public static void insertBook(final TxtInfo txtInfo, final ContentResolver contentResolver) {


        ContentValues contentValues = new ContentValues();
        // The current time as last_read_time puts the new book first in queryBooks. book_place2
        // and book_place3 are left unset.
        contentValues.put("book_name", txtInfo.getTitle());
        contentValues.put("book_path", txtInfo.getPath());
        contentValues.put("book_progress", txtInfo.getProgress());
        contentValues.put("book_chapters", txtInfo.getChapters());
        contentValues.put("book_summary", txtInfo.getSummary());
        contentValues.put("last_read_time", System.currentTimeMillis());
        contentValues.put("book_length", txtInfo.getLength());
        contentValues.put("book_place1", txtInfo.getCharset());
        contentResolver.insert(TxtReaderContentProvider.BookTable.uri, contentValues);

        // Chapter parsing runs on a new thread started after the insert returns, so its update by
        // book_path finds the row. Until the thread finishes, the row keeps the chapters that were
        // passed in. A failure is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String chapterTitle = BookSerializer.serializeChapters(txtInfo);
                    long chapterPosition = BookSerializer.computePlace2(txtInfo);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("book_chapters", chapterTitle);
                    contentValues.put("book_place2", chapterPosition);
                    contentResolver.update(TxtReaderContentProvider.BookTable.uri, contentValues, "book_path = ?", new String[]{txtInfo.getPath()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        //更新缓存表中是否打开过字段
        try {
            // Setting if_opened to 1 takes the file out of getFoundBooks. This runs without
            // waiting for the thread above.
            ContentValues cv = new ContentValues();
            cv.put("if_opened", 1);
            contentResolver.update(TxtReaderContentProvider.BookTable2.uri, cv, "book_path = ?", new String[]{txtInfo.getPath()});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 把一个分类中的书全部移到另一个分类中
     */
    public static boolean updateBookPlace3Batch(ContentResolver aContentResolver, int aFrom, int aTo) {
        ContentValues cv = new ContentValues();
        cv.put("book_place3", aTo);
        // Moves every book in group aFrom to aTo. It returns true when at least one row changed,
        // so an empty group gives false.
        return aContentResolver.update(TxtReaderContentProvider.BookTable.uri, cv, "book_place3 = ?", new String[]{aFrom + ""}) != 0;
    }

    /**
     * 更新书目的 book_place2
     */
    public static boolean updateBookPlace2(Context context, int bookId, String data) {
        ContentValues cv = new ContentValues();
        cv.put("book_place2", data);
        int rows = context.getContentResolver().update(TxtReaderContentProvider.BookTable.uri, cv, " _id =?", new String[]{bookId + ""});
        // True only when exactly one row matched bookId.
        return rows == 1;
    }

    /**
     * 更新书目的 book_place3
     */
    public static boolean updateBookPlace3(Context context, TxtInfo txtInfo) {
        ContentValues cv = new ContentValues();
        cv.put("book_place3", txtInfo.getBookFolderId());
        int rows = context.getContentResolver().update(TxtReaderContentProvider.BookTable.uri, cv, " _id =?", new String[]{txtInfo.getId() + ""});
        return rows == 1;
    }

    /**
     * 更新书签
     */
    public static boolean updateBookMarks(Context context, String bookPath, String data) {
        ContentValues cv = new ContentValues();
        cv.put("book_marks", data);
        int rows = context.getContentResolver().update(TxtReaderContentProvider.BookTable.uri, cv, " book_path =?", new String[]{bookPath});
        // Rows are matched by path, so a path missing from BookTable gives false.
        return rows == 1;
    }

    /**
     * 将书签数据拼接后更新到数据库中
     *
     * @param marks    书签值
     */
    public static boolean saveBookmarks(Context context, String bookPath, List<String[]> marks) {
        boolean saved = false;
        if (marks != null && marks.size() != 0) {
            // Each mark needs at least two entries. Marks [10, Ch1] and [20, Ch2] give
            // 10%%%%%%Ch1~~~~~~20%%%%%%Ch2~~~~~~, with the trailing separator included. A null or
            // empty list writes nothing and returns false.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < marks.size(); i++) {
                sb.append(marks.get(i)[0]);
                sb.append("%%%%%%");
                sb.append(marks.get(i)[1]);
                sb.append("~~~~~~");
            }
            saved = updateBookMarks(context, bookPath, sb.toString());
        }
        return saved;
    }

    /**
     * 批量处理书目数据  入库
     */
    public static boolean saveBooks(List<TxtInfo> listBooks, ContentResolver mContentResolver) {
        boolean saved = false;
        int i = 0;
        //使用事务实现每400条新增一次，不要等全部结束时才一次处理
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Each book adds one insert to operations and one if_opened update to openedOperations, so
        // both lists grow together and are cleared together.
        ArrayList<ContentProviderOperation> openedOperations = new ArrayList<ContentProviderOperation>();
        for (TxtInfo txtInfo : listBooks) {
            i++;
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_name", txtInfo.getTitle());
            contentValues.put("book_path", txtInfo.getPath());
            contentValues.put("book_progress", txtInfo.getProgress());
            contentValues.put("book_chapters", txtInfo.getChapters());
            contentValues.put("book_summary", txtInfo.getSummary());
            contentValues.put("last_read_time", System.currentTimeMillis());
            contentValues.put("book_length", txtInfo.getLength());
            contentValues.put("book_place1", txtInfo.getCharset());
            contentValues.put("book_place2", txtInfo.getWordNum());
            contentValues.put("book_place3", txtInfo.getBookFolderId());
            operations.add(ContentProviderOperation.newInsert(TxtReaderContentProvider.BookTable.uri).withValues(contentValues).build());

            //更新缓存表中是否打开过字段
            openedOperations.add(ContentProviderOperation.newUpdate(TxtReaderContentProvider.BookTable2.uri).withSelection("book_path = ?", new String[]{txtInfo.getPath()}).withValue("if_opened", 1).build());
            // After every 400th book, the pending inserts are applied and then the updates, as two
            // separate batches. A failure returns false at once, and the batches already applied
            // stay in place.
            if (i >= 400) {//每400条保存一次
                i = 0;
                try {
                    // The authority string passed to applyBatch must be the one the provider is
                    // registered under.
                    ContentProviderResult[] results = mContentResolver.applyBatch("com.example.txtreader", operations);
                    mContentResolver.applyBatch("com.example.txtreader", openedOperations);
                    if (results.length == 0) {
                        return false;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    return false;
                }
                operations.clear();
                openedOperations.clear();
            }
        }
        //保存剩余部分
        try {
            ContentProviderResult[] results = mContentResolver.applyBatch("com.example.txtreader", operations);
            mContentResolver.applyBatch("com.example.txtreader", openedOperations);
            // nothing is left after full batches of 400, each of which was applied
            if (results.length != 0 || operations.isEmpty() && !listBooks.isEmpty()) {
                saved = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        return saved;


    }

    /**
     * 书是否存在
     */
    public static boolean existsBook(String bookPath, ContentResolver mContentResolver) {
        // Any row with this path counts, and the cursor is closed on both non-null outcomes.
        Cursor cursor = mContentResolver.query(TxtReaderContentProvider.BookTable.uri, null, "book_path = ?", new String[]{bookPath}, null);
        if (cursor != null && cursor.moveToNext()) {
            cursor.close();
            return true;
        } else if (cursor == null) {
            return false;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * 获取所有书路径
     */
    public static String[] getAllBookPaths(Context context) {
        // Returns null only when the query gives no cursor; an empty table gives a zero-length
        // array. Bounding the loop by count keeps it within the rows.
        Cursor cursor = context.getContentResolver().query(TxtReaderContentProvider.BookTable.uri, new String[]{"book_path"}, null, null, null);
        String[] paths = null;
        if (cursor != null) {
            int count = cursor.getCount();
            paths = new String[count];
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                paths[i] = cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return paths;
    }

    /**
     * 获取扫描到的、尚未放上书架的书（if_opened 为 0）
     */
    public static List<TxtInfo> getFoundBooks(ContentResolver contentResolver, String sortOrder) {
        List<TxtInfo> books = new ArrayList<>();
        // Lists only scanned files with if_opened 0, in the caller's sortOrder, which goes
        // straight to the provider. A null cursor gives an empty list.
        Cursor cursor = contentResolver.query(TxtReaderContentProvider.BookTable2.uri,
                new String[]{"book_name", "book_path", "book_length", "last_modify_time", "book_name_firstletter", "parent_path", "sd_root"},
                "if_opened = ?", new String[]{"0"}, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The constructor takes name, path, length, last modified time and first letter,
                // in that order.
                TxtInfo book = new TxtInfo(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4));
                book.setParentPath(cursor.getString(5));
                book.setSdRoot(cursor.getString(6));
                books.add(book);
            }
            cursor.close();
        }
        return books;
    }
}
