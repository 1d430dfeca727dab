/*
 * Works on the raw bytes and decoded text of a book file. readBytes takes a short window before a
 * position for the reader's paragraph search, steered by the static readOffset, which the caller
 * widens between calls. serializeChapters and computePlace2 decode the whole file with the book's
 * charset and scan it. readOffset is shared by every caller, so each search must set it before
 * reading.
 */
package com.example.txtreader.data;

import com.example.txtreader.model.TxtInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookSerializer {

    /**
     * Where readBytes' window starts, counted back from the position it is given. The reader sets
     * it to -1 before aligning a position, and widens it while the window holds no whole
     * character.
     */
    public static long readOffset = -1;

    /**
     * A chapter line is optional blanks, full-width spaces or a byte order mark, then a numbered
     * heading, then up to 30 more characters on the same line. Group 1 drops the leading blanks,
     * so "  Chapter 3 The Storm" gives "Chapter 3 The Storm".
     */
    private static final Pattern CHAPTER = Pattern.compile(
            "^[\\uFEFF \\t\\u3000]*((第[0-9零一二三四五六七八九十百千万两]+[章节回卷集部篇]|Chapter\\s+\\d+|CHAPTER\\s+\\d+)[^\\r\\n]{0,30})$",
            Pattern.MULTILINE);

    /**
     * The bytes just before position: from position + readOffset (not before the file's start),
     * moved back onto a whole UTF-16 code unit, up to position; none at or past the end of the
     * file. A position inside a code unit thus ends in half a unit, which is no line break.
     */
    public static byte[] readBytes(String charset, long length, ByteBuffer buffer, long position) {
        if (position >= length || position <= 0) {
            return new byte[0];
        }
        // With readOffset -1 and position 10, start is 9; for UTF-16 it drops to 8 and two bytes
        // come back, for other charsets one.
        long start = Math.max(0, position + readOffset);
        start -= start % codeUnit(charset);
        byte[] bytes = new byte[(int) (position - start)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buffer.get((int) (start + i));
        }
        return bytes;
    }

    /**
     * The bytes of one code unit of the charset: 2 for UTF-16, else 1.
     */
    public static int codeUnit(String charset) {
        return charset.startsWith("UTF-16") ? 2 : 1;
    }

    /**
     * The book's chapter titles with their byte offsets, as "title%%%%%%offset~~~~~~" each.
     */
    public static String serializeChapters(TxtInfo book) {
        String text = readText(book);
        Charset charset = Charset.forName(book.getCharset());
        StringBuilder builder = new StringBuilder();
        Matcher matcher = CHAPTER.matcher(text);
        int lastIndex = 0;
        long offset = 0;
        while (matcher.find()) {
            // Each match adds the encoded length of the text since the previous match's start, so
            // the offset is the byte position where the heading line's leading blanks begin.
            offset += text.substring(lastIndex, matcher.start()).getBytes(charset).length;
            lastIndex = matcher.start();
            builder.append(matcher.group(1).trim()).append("%%%%%%").append(offset).append("~~~~~~");
        }
        return builder.toString();
    }

    /**
     * The book's word count: its characters that are not blanks.
     */
    public static long computePlace2(TxtInfo book) {
        String text = readText(book);
        long count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // This counts chars, so a character outside the Basic Multilingual Plane adds 2.
            if (!Character.isWhitespace(c) && c != '\u3000' && c != '\uFEFF') {
                count++;
            }
        }
        return count;
    }

    private static String readText(TxtInfo book) {
        byte[] bytes = FileNameUtil.readBytes(new File(book.getPath()));
        // An unreadable file reads as "", giving no chapters and a count of 0.
        return bytes == null ? "" : new String(bytes, Charset.forName(book.getCharset()));
    }
}
