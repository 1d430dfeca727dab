/*
 * Robolectric tests for the data layer: an encrypted backup round trip, bookmark storage, and the
 * book and folder DAO calls, each checked against the provider or the files they write. Expected
 * results are read back through AppTestBase's count, insert and query helpers rather than through
 * the DAOs alone.
 */
package com.example.txtreader;

import android.database.Cursor;

import com.example.txtreader.data.AesCrypto;
import com.example.txtreader.data.BookDao;
import com.example.txtreader.data.FileNameUtil;
import com.example.txtreader.data.FolderDao;
import com.example.txtreader.model.BookGroup;
import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable;
import com.example.txtreader.model.TxtReaderContentProvider.BookTable2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The data layer's public calls against the provider and files. */
@RunWith(RobolectricTestRunner.class)
public class DataTest extends AppTestBase {

    @Test
    public void backupRoundTripsAndRefusesAWrongPassword() throws Exception {
        File db = write(new File(app.getFilesDir(), "books.db"), "shelf data\n", 3000);
        // Exactly one backup file must appear in txtReader/backup under external storage.
        assertTrue(AesCrypto.encryptToBackup(db, "0123456789abcdef"));
        File[] backups = new File(storage, "txtReader/backup").listFiles();
        assertEquals(1, backups.length);
        // The backup must differ from the source byte for byte, so a plain copy fails the test.
        assertFalse(Arrays.equals(FileNameUtil.readBytes(db), FileNameUtil.readBytes(backups[0])));

        String out = app.getCacheDir().getPath();
        String restored = AesCrypto.decryptFile(backups[0], out, "0123456789abcdef");
        // The restored file goes into the given folder, named after the backup with .db appended.
        assertEquals(out + "/" + backups[0].getName() + ".db", restored);
        assertArrayEquals(FileNameUtil.readBytes(db), FileNameUtil.readBytes(new File(restored)));
        // A wrong 16-character password returns null instead of a file.
        assertNull(AesCrypto.decryptFile(backups[0], out, "fedcba9876543210"));
        // A 16-character password gives a 16-byte key, that is AES-128.
        assertEquals(16, AesCrypto.generateKey("AES", "0123456789abcdef").getEncoded().length);
    }

    @Test
    public void bookmarksAreJoinedAndEmptyListsStoreNothing() {
        insert(BookTable.uri, "book_name", "a", "book_path", "/a.txt");
        List<String[]> marks = Arrays.asList(new String[]{"10", "first"}, new String[]{"20", "second"});
        assertTrue(BookDao.saveBookmarks(app, "/a.txt", marks));
        Cursor cursor = resolver.query(BookTable.uri, new String[]{"book_marks"}, null, null, null);
        cursor.moveToNext();
        // Each mark is stored as position, %%%%%%, title, ~~~~~~, with ~~~~~~ also after the last
        // mark.
        assertEquals("10%%%%%%first~~~~~~20%%%%%%second~~~~~~", cursor.getString(0));
        cursor.close();
        // An empty list returns false, and so does a path with no shelf row.
        assertFalse(BookDao.saveBookmarks(app, "/a.txt", Collections.<String[]>emptyList()));
        assertFalse(BookDao.saveBookmarks(app, "/missing.txt", marks));
    }

    @Test
    public void daoCallsReadAndWriteTheProvider() {
        List<TxtInfo> books = new ArrayList<>();
        for (int i = 0; i < 401; i++) {
            TxtInfo book = new TxtInfo("b" + i, "/b" + i + ".txt", 100, "", "B");
            // Only the first book gets folder id 7, so place counts below start at 1 for 7 and 0
            // for 8.
            book.setBookFolderId(i == 0 ? "7" : null);
            books.add(book);
            // Each book also gets a txt_files row, so saving it to the shelf can set if_opened,
            // which is counted below.
            insert(BookTable2.uri, "book_path", book.getPath());
        }
        assertTrue(BookDao.saveBooks(books, resolver));
        assertEquals(401, BookDao.getAllBookPaths(app).length);
        assertEquals(401, count(BookTable2.uri, "if_opened = 1"));
        assertTrue(BookDao.existsBook("/b400.txt", resolver));
        assertFalse(BookDao.existsBook("/none.txt", resolver));

        assertEquals(1, BookDao.countBooksInPlace(resolver, 7));
        // The move returns true when rows changed; the second call finds nothing left in 7 and
        // returns false.
        assertTrue(BookDao.updateBookPlace3Batch(resolver, 7, 8));
        assertEquals(0, BookDao.countBooksInPlace(resolver, 7));
        assertEquals(1, BookDao.countBooksInPlace(resolver, 8));
        assertFalse(BookDao.updateBookPlace3Batch(resolver, 7, 8));

        // Id 1 exists because the books table was just filled; id 999 matches no row and gives
        // false.
        assertTrue(BookDao.updateBookPlace2(app, 1, "12345"));
        assertFalse(BookDao.updateBookPlace2(app, 999, "12345"));
        assertEquals(1, count(BookTable.uri, "book_place2 = ?", "12345"));

        BookGroup group = new BookGroup();
        group.setName("Tales");
        // The id returned by insertFolder is what the later lookup by the new name must return.
        group.setId(FolderDao.insertFolder(group, resolver));
        assertTrue(FolderDao.renameFolder(group.getId(), "Stories", resolver));
        assertEquals(group.getId(), FolderDao.getFolderId(resolver, "Stories"));
        assertFalse(FolderDao.renameFolder(999, "None", resolver));
        assertTrue(FolderDao.deleteFolder(group, resolver));
        // A second delete of the same group finds no row and returns false, and the name then
        // looks up as -1.
        assertFalse(FolderDao.deleteFolder(group, resolver));
        assertEquals(-1, FolderDao.getFolderId(resolver, "Stories"));
    }
}
