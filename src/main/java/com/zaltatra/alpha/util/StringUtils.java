/*
 * String helpers: joining arrays and lists with a delimiter, zero-padding numbers and stripping
 * leading characters. encodeWithLength prefixes text with its length written in a fixed number of
 * digits, so encoded entries can be concatenated and split again by decodeList with the same
 * prefix size. Both default to two-digit prefixes, which caps an entry at 99 characters.
 */
package com.zaltatra.alpha.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class StringUtils
{

    /**
     * Returns "" when the first element is null or empty, ignoring the rest. Later null or empty
     * elements are skipped, so {"a","","b"} with "," gives "a,b".
     */
    public static String join(String[] array, String delimiter)
    {
        String joined = "";
        if (array != null && array.length > 0 && isNotEmpty(array[0]))
        {
            joined = array[0];
            for (int i = 1; i < array.length; i++)
            {
                if (array[i] != null && array[i].length() > 0)
                {
                    joined += delimiter + array[i];
                }
            }
        }
        return joined;
    }

    /**
     * Unlike the String[] version, nothing is skipped: ["a","","b"] with "," gives "a,,b", a null
     * element is appended as "null", and a list holding only null returns null.
     */
    public static String join(List<String> list, String delimiter)
    {
        String joined = "";
        if (list != null)
        {
            ListIterator<String> i = list.listIterator();
            if (i.hasNext())
            {
                joined = i.next();
            }
            while (i.hasNext())
            {
                joined += delimiter + i.next();
            }
        }
        return joined;
    }

    /**
     * No elements are skipped: {1,2,3} with "-" gives "1-2-3".
     */
    public static String join(long[] array, String delimiter)
    {
        String joined = "";
        if (array != null && array.length > 0)
        {
            joined = String.valueOf(array[0]);
            for (int i = 1; i < array.length; i++)
            {
                joined += delimiter + String.valueOf(array[i]);
            }
        }
        return joined;
    }

    public static String join(int[] array, String delimiter)
    {
        String joined = "";
        if (array != null && array.length > 0)
        {
            joined = String.valueOf(array[0]);
            for (int i = 1; i < array.length; i++)
            {
                joined += delimiter + String.valueOf(array[i]);
            }
        }
        return joined;
    }

    public static boolean isNotEmpty(String text)
    {
        return text != null && text.length() > 0;
    }

    public static String encodeWithLength(String text)
    {
        return encodeWithLength(text, 2);
    }

    // Prefixes the text with its zero-padded length; text too long for the prefix is truncated
    public static String encodeWithLength(String text, int lenghtPartSize)
    {
        String length = text == null ? "0" : String.valueOf(text.length());
        // Example with prefix size 2: "ab" gives "02ab" and null gives "00"; a 150-character text
        // has length "150", too wide, so the prefix becomes "99" and the text is cut to 99
        // characters.
        if (length.length() > lenghtPartSize)
        {
            length = "9";
            while (length.length() < lenghtPartSize)
            {
                length += "9";
            }
            text = text.substring(0, Integer.valueOf(length));
        }
        else
        {
            while (length.length() < lenghtPartSize)
            {
                length = "0" + length;
            }
        }

        return length + (text == null ? "" : text);
    }

    /**
     * Removes the leading run of after: "--ab" with '-' gives "ab". Text made only of after keeps
     * start at 0 and comes back unchanged, and text not starting with after is returned as is.
     */
    public static String getSubstringAfterChar(String text, char after)
    {
        int start = 0;
        if (isNotEmpty(text) && text.charAt(0) == after)
        {
            for (int i = 0; i < text.length(); i++)
            {
                if (text.charAt(i) != after)
                {
                    start = i;
                    break;
                }
            }
            text = text.substring(start, text.length());
        }
        return text;
    }

    /**
     * Left-pads with zeros to digitNumber digits: 7 with 3 gives "007"; longer numbers are
     * returned unchanged.
     */
    public static String getNumberAsString(int n, int digitNumber)
    {
        String text = String.valueOf(n);
        if (text.length() < digitNumber)
        {
            for (int i = text.length(); i < digitNumber; i++)
            {
                text = '0' + text;
            }
        }
        return text;
    }

    /**
     * Leading zeros are removed but the last character is kept: "007" gives 7 and "000" gives 0.
     * Non-digit text throws NumberFormatException.
     */
    public static int getIntValue(String text)
    {
        while (text.length() > 1 && text.startsWith("0"))
        {
            text = text.substring(1, text.length());
        }
        return Integer.valueOf(text);
    }

    public static List<String> decodeList(String text)
    {
        return decodeList(text, 2);
    }

    // Reverses encodeWithLength for a concatenation of encoded entries; stops at the first malformed entry
    public static List<String> decodeList(String text, int lenghtPartSize)
    {
        List<String> entries = new ArrayList<String>();
        int start = 0, end = 0;
        int entryLength = 0;
        try
        {
            // Example with size 2: "02ab0003xyz" gives ["ab","xyz"], the zero-length entry being
            // skipped. A non-numeric prefix, a truncated entry or null text throws, and the catch
            // returns the entries read so far.
            while (start < text.length())
            {
                end = start + lenghtPartSize;
                entryLength = Integer.valueOf(text.substring(start, end));
                start = end;
                end = start + entryLength;
                if (entryLength > 0)
                {
                    entries.add(text.substring(start, end));
                }
                start = end;
            }
        }
        catch (Exception e)
        {
        }
        return entries;
    }
}
