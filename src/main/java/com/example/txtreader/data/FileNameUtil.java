/*
 * File helpers for books: a path from a picked uri, a book's charset and opening text from its
 * first 4096 bytes, and whole-file reads and writes. I/O failures are passed to Logger.warn and
 * end as an empty sample, null or false rather than an exception.
 */
package com.example.txtreader.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

public class FileNameUtil {

    private static final int SUMMARY_LENGTH = 100;

    /**
     * The file path behind a file or media content uri, or null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file uri already carries the path; other uris are asked for their DATA column, and no
        // cursor or no row gives null.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * {summary, charset} of a book file: the charset from its byte order mark, else UTF-16 when
     * every other byte of its start is zero, else UTF-8 when its start decodes as UTF-8, else GBK.
     * The summary is the start of its text.
     */
    public static String[] readBookInfo(File file) {
        byte[] head = new byte[4096];
        int read = 0;
        try (InputStream in = new FileInputStream(file)) {
            read = fill(in, head);
        } catch (IOException e) {
            Logger.warn("FileNameUtil", e.getMessage());
        }
        // If the file cannot be opened, read stays 0, so the empty sample is judged UTF-8 and the
        // summary is "".
        String charset = detectCharset(head, read);
        String text = new String(head, 0, read, Charset.forName(charset)).replace("\uFEFF", "").trim();
        // The summary is cut to 100 characters, so a 250-character start keeps its first 100.
        String summary = text.length() > SUMMARY_LENGTH ? text.substring(0, SUMMARY_LENGTH) : text;
        return new String[]{summary, charset};
    }

    private static String detectCharset(byte[] b, int n) {
        if (n >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) return "UTF-8";
        if (n >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) return "UTF-16LE";
        if (n >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) return "UTF-16BE";
        // Text made mostly of ASCII in UTF-16 has a zero high byte in every unit. "ab" in UTF-16LE
        // is 61 00 62 00: two odd zeros, more than 4 / 4, and no even ones, so it is judged
        // UTF-16LE.
        int evenZeros = 0;
        int oddZeros = 0;
        for (int i = 0; i < n; i++) {
            if (b[i] == 0) {
                if (i % 2 == 0) evenZeros++;
                else oddZeros++;
            }
        }
        if (n >= 2 && oddZeros > n / 4 && evenZeros == 0) return "UTF-16LE";
        if (n >= 2 && evenZeros > n / 4 && oddZeros == 0) return "UTF-16BE";
        // a character cut at the end of the sample is no error
        int end = n;
        while (end > 0 && n - end < 3 && (b[end - 1] & 0xC0) == 0x80) end--;
        // The loop above drops up to three trailing continuation bytes, then this line drops one
        // non-ASCII byte before them, so a sample ending E4 B8 loses both. A complete final
        // character is dropped the same way, which only skips checking it.
        if (end > 0 && (b[end - 1] & 0x80) != 0) end--;
        try {
            // REPORT makes a malformed sequence throw instead of being replaced, so any invalid
            // byte means GBK.
            Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(b, 0, end));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }

    public static byte[] readBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The array is sized from file.length() before reading; fill stops early at the end of
            // the stream.
            byte[] data = new byte[(int) file.length()];
            fill(in, data);
            return data;
        } catch (IOException e) {
            Logger.warn("FileNameUtil", e.getMessage());
            return null;
        }
    }

    /**
     * Reads into the whole buffer, or up to the end of the stream; gives the count read.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int read = 0;
        int n;
        // Stops at the end of the stream (-1) or on a read of 0, and never asks for more than the
        // buffer has room for.
        while (read < buffer.length && (n = in.read(buffer, read, buffer.length - read)) > 0) {
            read += n;
        }
        return read;
    }

    public static boolean writeBytes(byte[] data, String dir, String name) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // An existing file of that name is overwritten; a folder that could not be made shows up
        // as the IOException here and returns false.
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Logger.warn("FileNameUtil", e.getMessage());
            return false;
        }
    }
}
