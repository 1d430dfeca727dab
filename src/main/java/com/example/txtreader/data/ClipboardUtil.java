/*
 * Text helpers for the reader and the shelf: clipboard copy, paragraph trimming for display,
 * judging the decoded window that BookSerializer.readBytes returns, and finding the letter a name
 * is grouped under. The letter lookup encodes a Chinese character in GB2312 and finds its code in
 * a table of range starts.
 */
package com.example.txtreader.data;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.nio.charset.Charset;

public class ClipboardUtil {

    //GB2312 codes where the pinyin initials A..Z start; its first level is sorted by pinyin
    private static final int[] GB_LETTER_STARTS = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
            0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA,
            0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};
    private static final String GB_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * A paragraph as the reader shows it: without its line break, the byte order mark and the
     * blanks (full-width ones too) around it. Null gives "".
     */
    public static String formatParagraph(String paragraph) {
        if (paragraph == null) {
            return "";
        }
        String s = paragraph.replace("\uFEFF", "").replace("\r", "").replace("\n", "");
        int start = 0;
        int end = s.length();
        while (start < end && (Character.isWhitespace(s.charAt(start)) || s.charAt(start) == '\u3000')) start++;
        while (end > start && (Character.isWhitespace(s.charAt(end - 1)) || s.charAt(end - 1) == '\u3000')) end--;
        return s.substring(start, end);
    }

    /**
     * Reads the text just before a file position (see BookSerializer.readBytes): 0 when it ends a
     * line, so the position starts a paragraph, or when there is nothing (the end of the file);
     * -1 when it is a lone undecodable character, so the window must reach further back; 1 when
     * the position must move forward.
     */
    public static int checkBoundary(String text) {
        // "\r\n" endings pass too, as they end in "\n".
        if (text.length() == 0 || text.endsWith("\n")) {
            return 0;
        }
        // Only a window that decodes to exactly one replacement character gives -1; a longer
        // window containing one gives 1.
        if (text.equals("\uFFFD")) {
            return -1;
        }
        return 1;
    }

    /**
     * The upper-case first letter of a name; a Chinese character gives its pinyin initial, and
     * anything else "#".
     */
    public static String getFirstLetter(String name) {
        if (isEmpty(name)) {
            return "#";
        }
        char c = name.charAt(0);
        // For ASCII, "b" gives "B" and "1" gives "#".
        if (c < 128) {
            return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "#";
        }
        // A character GB2312 cannot encode becomes a one-byte replacement, so it falls through to
        // "#".
        byte[] bytes = String.valueOf(c).getBytes(Charset.forName("GB2312"));
        if (bytes.length == 2) {
            int code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
            // The table has one more entry than GB_LETTERS, its last closing the final range, so i
            // + 1 stays in bounds. Codes outside every range give "#".
            for (int i = 0; i < GB_LETTERS.length(); i++) {
                if (code >= GB_LETTER_STARTS[i] && code < GB_LETTER_STARTS[i + 1]) {
                    return String.valueOf(GB_LETTERS.charAt(i));
                }
            }
        }
        return "#";
    }
}
