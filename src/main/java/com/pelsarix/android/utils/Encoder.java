/*
 * Turns text into a reversible scrambled Base64 form and back. encode Base64-encodes the bytes,
 * reverses everything between the first three and last two characters, and prefixes "P". decode
 * drops that first character and repeats the same reversal, which undoes itself. Empty text and
 * text starting with '/' pass through both methods unchanged.
 */
package com.pelsarix.android.utils;

import android.util.Base64;

public class Encoder {

    public static String encode(String text) {
        if (text.length() == 0)
            return text;
        if (text.charAt(0) == '/')
            return text;

        String newStr = Base64.encodeToString(text.getBytes(), Base64.DEFAULT);

        if (newStr.length() < 6) return "P" + newStr;

        // Example: Base64 "ABCDEFGH" keeps "ABC" and "GH" and reverses "DEF" to "FED", giving
        // "PABCFEDGH".
        String subStr = newStr.substring(3, newStr.length() - 2);
        String substr2 = new StringBuilder(subStr).reverse().toString();
        String subStr3 = newStr.substring(0, 3) + substr2 + newStr.substring(newStr.length() - 2);

        return "P" + subStr3;
    }

    public static String decode(String text) {
        if (text.length() == 0)
            return text;
        if (text.charAt(0) == '/')
            return text;

        String s = text.substring(1);
        try {
            // Matches encode, which reverses only when the Base64 string has at least six
            // characters.
            if (s.length() > 5) {
                String subStr = s.substring(3, s.length() - 2);
                String substr2 = new StringBuilder(subStr).reverse().toString();
                String subStr3 = s.substring(0, 3) + substr2 + s.substring(s.length() - 2);

                return new String(Base64.decode(subStr3, Base64.DEFAULT));
            } else {
                return new String(Base64.decode(s, Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to decoding the whole text without dropping the prefix, and gives null if
            // that fails too.
            return getOldDecode(text); // use old
        }
    }

    private static String getOldDecode(String s) {
        MyLog.e("Encoder", "getOldDecode");
        try {
            if (s.length() > 5) {
                String subStr = s.substring(3, s.length() - 2);
                String substr2 = new StringBuilder(subStr).reverse().toString();
                String subStr3 = s.substring(0, 3) + substr2 + s.substring(s.length() - 2);

                return new String(Base64.decode(subStr3, Base64.DEFAULT));
            } else {
                return new String(Base64.decode(s, Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
