/*
 * Static helpers for cutting marked text out of replies, reading the clock in milliseconds or
 * seconds, parsing a timestamp and taking a string's tail.
 */
package com.dalretia.jdqd;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Text and clock helpers.
 */
public class CommonUtil {

    /**
     * The text between the first start marker and the next end marker after it; "" when either is
     * absent.
     */
    public static String subString(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        // The end marker is searched only after the start marker, so subString("a[b]c", "[", "]")
        // finds "[" at 1, starts at 2, finds "]" at 3 and gives "b".
        int to = text.indexOf(end, from);
        return to < 0 ? "" : text.substring(from, to);
    }

    /**
     * The current time as text: 1 in milliseconds, 2 in seconds.
     */
    public static String currentTimeText(int type) {
        // Any type other than 1 gives seconds; 2 is not checked for.
        return String.valueOf(type == 1 ? currentTimeMillis() : currentTime());
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long currentTime() {
        // Integer division truncates, so 12999 ms becomes 12 s.
        return System.currentTimeMillis() / 1000;
    }

    public static int findStringIndex(String text, String s, int from) {
        return text.indexOf(s, from);
    }

    public static String subStringAt(String text, int from, int length) {
        // There is no clamping: when from + length passes the end, substring throws
        // StringIndexOutOfBoundsException.
        return text.substring(from, from + length);
    }

    /**
     * JD's serverConfig time, "yyyy-MM-dd HH:mm:ss.SSS" in the device zone, in milliseconds; 0 when
     * it does not parse.
     */
    public static long parseTimeMillis(String text) {
        try {
            // A new SimpleDateFormat is made on each call because the class is not thread-safe.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String replaceLineBreaks(String text, String from, String to) {
        return text.replace(from, to);
    }

    /**
     * The last n characters, or the whole text when it is shorter.
     */
    public static String textRight(String text, int n) {
        // textRight("abcdef", 3) gives "def", and an n of zero gives "".
        return text.length() <= n ? text : text.substring(text.length() - n);
    }
}
