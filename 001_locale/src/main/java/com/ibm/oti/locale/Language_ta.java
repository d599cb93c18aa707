/*
 * Supplies a fixed table of display strings keyed by two-letter lowercase codes, served through
 * the standard ListResourceBundle lookup. The single method builds a two-column array in which
 * column zero is the key and column one the string. The base class reads that array the first time
 * a lookup needs it and answers later lookups from its own map. Callers get entries with getString
 * or getObject on this bundle. A key absent here falls through to any parent bundle before a
 * MissingResourceException is thrown.
 */
package com.ibm.oti.locale;

import java.util.ListResourceBundle;

/**
 * The class keeps no fields and has only the implicit public no-argument constructor, which
 * reflective instantiation such as ResourceBundle.getBundle requires.
 */
public class Language_ta extends ListResourceBundle {

    /**
     * Each row must hold at least two elements with a String in column zero, because the base
     * class reads row[0] as the key and row[1] as the value. A shorter row would fail with an
     * index error, and a non-String key would fail its cast. Every value here is a non-null
     * string, whereas a null key or value would make the base class throw NullPointerException
     * while building its map.
     */
    protected Object[][] getContents() {
        // A fresh array is built on every call, so a caller that edits the returned array does not
        // change what later calls see. The keys "in", "iw" and "ji" each appear in two rows
        // carrying identical strings, so whichever row the base class keeps, getString("in")
        // returns that same text. The values are written as Unicode escapes so the source stays
        // ASCII even though the strings themselves are non-ASCII.
        Object contents[][] = {
                { "ar", "\u0b85\u0bb0\u0baa\u0bbf\u0b95\u0bcd" },
                { "be", "\u0baa\u0bc8\u0bb2\u0bcb\u0bb0\u0bc1\u0bb7\u0bcd\u0ba9\u0bcd" },
                { "bg", "\u0baa\u0bb2\u0bcd\u0b95\u0bc6\u0bb0\u0bbf\u0baf\u0ba9\u0bcd" },
                { "bh", "\u0baa\u0bbf\u0bb9\u0bbe\u0bb0\u0bbf" },
                { "bi", "\u0baa\u0bbf\u0bb8\u0bcd\u0bb2\u0bbe\u0bae\u0bbe" },
                { "bn", "\u0baa\u0bc6\u0b99\u0bcd\u0b95\u0bbe\u0bb2\u0bbf" },
                { "bo", "\u0ba4\u0bbf\u0baa\u0bc6\u0ba4\u0bcd\u0ba4\u0bbf\u0baf\u0ba9\u0bcd" },
                { "ca", "\u0b95\u0bbe\u0b9f\u0bb2\u0bbe\u0ba9\u0bcd" },
                { "cs", "\u0b9a\u0bc6\u0b95\u0bcd" },
                { "da", "\u0b9f\u0bbe\u0ba9\u0bbf\u0bb7\u0bcd" },
                { "de", "\u0b9c\u0bc6\u0bb0\u0bcd\u0bae\u0ba9\u0bcd" },
                { "el", "\u0b95\u0bbf\u0bb0\u0bbf\u0b95\u0bcd" },
                { "en", "\u0b86\u0b99\u0bcd\u0b95\u0bbf\u0bb2\u0bae\u0bcd" },
                { "es", "\u0bb8\u0bcd\u0baa\u0bc7\u0ba9\u0bbf\u0bb7\u0bcd" },
                { "et", "\u0b8e\u0bb8\u0bcd\u0b9f\u0bcb\u0ba9\u0bbf\u0baf\u0ba9\u0bcd" },
                { "eu", "\u0baa\u0bb8\u0bcd\u0b95\u0bcd" },
                { "fi", "\u0baa\u0bbf\u0ba9\u0bcd\u0bb7\u0bcd" },
                { "fr", "\u0baa\u0bbf\u0bb0\u0ba9\u0bcd\u0b9a\u0bcd" },
                { "gn", "\u0b95\u0bc1\u0bb0\u0bbe\u0ba9\u0bbf" },
                { "gu", "\u0b95\u0bc1\u0b9c\u0bb0\u0bbe\u0ba4\u0bcd\u0ba4\u0bbf" },
                { "iw", "\u0bb9\u0bc1\u0baa\u0bcd\u0bb0\u0bc1" },
                { "hi", "\u0b87\u0ba8\u0bcd\u0ba4\u0bbf" },
                { "hr", "\u0b95\u0bb0\u0bcb\u0bb7\u0bbf\u0baf\u0ba9\u0bcd" },
                { "hu", "\u0bb9\u0b99\u0bcd\u0b95\u0bc7\u0bb0\u0bbf\u0baf\u0ba9\u0bcd" },
                { "in",
                        "\u0b87\u0ba8\u0bcd\u0ba4\u0bcb\u0ba9\u0bc7\u0bb7\u0bbf\u0baf\u0ba9\u0bcd" },
                { "in",
                        "\u0b87\u0ba8\u0bcd\u0ba4\u0bcb\u0ba9\u0bc7\u0bb7\u0bbf\u0baf\u0ba9\u0bcd" },
                { "is", "\u0b90\u0bb8\u0bcd\u0bb2\u0bc6\u0ba9\u0bcd\u0b9f\u0bbf\u0b95\u0bcd" },
                { "it", "\u0b87\u0ba4\u0bcd\u0ba4\u0bbe\u0bb2\u0bbf\u0baf\u0ba9\u0bcd" },
                { "iw", "\u0bb9\u0bc1\u0baa\u0bcd\u0bb0\u0bc1" },
                { "ja", "\u0b9c\u0bbe\u0baa\u0ba9\u0bc0\u0bb8\u0bcd" },
                { "ji", "\u0b88\u0ba4\u0bcd\u0ba4\u0bbf\u0bb7" },
                { "kn", "\u0b95\u0ba9\u0bcd\u0ba9\u0b9f\u0bbe" },
                { "ko", "\u0b95\u0bca\u0bb0\u0bbf\u0baf\u0ba9\u0bcd" },
                { "ks", "\u0b95\u0bbe\u0bb7\u0bcd\u0bae\u0bbf\u0bb0\u0bbf" },
                { "ku", "\u0b95\u0bc1\u0bb0\u0bcd\u0ba4\u0bbf\u0bb7\u0bcd" },
                { "la", "\u0bb2\u0bbe\u0ba4\u0bbf\u0ba9\u0bcd" },
                { "lt",
                        "\u0bb2\u0bc1\u0ba4\u0bcd\u0ba4\u0bc7\u0ba9\u0bbf\u0baf\u0ba9\u0bcd" },
                { "lv",
                        "\u0bb2\u0bc7\u0b9f\u0bcd\u0bb5\u0bbf\u0baf\u0ba9\u0bcd (\u0bb2\u0bc7\u0b9f\u0bcd\u0b9f\u0bbf\u0bb7\u0bcd)" },
                { "mk",
                        "\u0bae\u0bc6\u0b95\u0bcd\u0b95\u0b9f\u0bcb\u0ba9\u0bbf\u0baf\u0ba9\u0bcd" },
                { "mr", "\u0bae\u0bb0\u0bbe\u0ba4\u0bcd\u0ba4\u0bbf" },
                { "ms", "\u0bae\u0bb2\u0bbe\u0baf\u0bcd" },
                { "na", "\u0ba8\u0bbe\u0bb0\u0bc2" },
                { "ne", "\u0ba8\u0bc7\u0baa\u0bcd\u0baa\u0bbe\u0bb2\u0bbf" },
                { "nl", "\u0b9f\u0b9a\u0bcd" },
                { "no", "\u0ba8\u0bbe\u0bb0\u0bcd\u0bb5\u0bc7\u0b95\u0bbf\u0baf\u0ba9\u0bcd" },
                { "pa", "\u0baa\u0b9e\u0bcd\u0b9a\u0bbe\u0baa\u0bbf" },
                { "pl", "\u0baa\u0bcb\u0bb2\u0bbf\u0bb7\u0bcd" },
                { "ps",
                        "\u0baa\u0bc7\u0bb7\u0bcd\u0b9f\u0bcb (\u0baa\u0bc1\u0bb7\u0bcd\u0b9f\u0bcb)" },
                { "pt",
                        "\u0baa\u0bcb\u0bb0\u0bcd\u0b9a\u0bcd\u0b9a\u0bbf\u0b95\u0bc0\u0bb8\u0bcd" },
                { "rm",
                        "\u0bb0\u0bc8\u0b9f\u0bcd\u0b9f\u0bcb-\u0bb0\u0bcb\u0bae\u0bc6\u0ba9\u0bcd\u0bb8\u0bcd" },
                { "rn", "\u0b95\u0bbf\u0bb0\u0bc1\u0ba8\u0bcd\u0ba4\u0bbf" },
                { "ro", "\u0bb0\u0bcb\u0bae\u0bc7\u0ba9\u0bbf\u0baf\u0ba9\u0bcd" },
                { "ru", "\u0bb0\u0bb7\u0bbf\u0baf\u0ba9\u0bcd" },
                { "sa",
                        "\u0b9a\u0bae\u0bb8\u0bcd\u0b95\u0bbf\u0bb0\u0bbf\u0ba4\u0bae\u0bcd" },
                { "sd", "\u0b9a\u0bbf\u0ba8\u0bcd\u0ba4\u0bbf" },
                { "sh",
                        "\u0b9a\u0bc6\u0bb0\u0bcd\u0baa\u0bcb-\u0b95\u0bcd\u0bb0\u0bcb\u0bb7\u0bbf\u0baf\u0ba9\u0bcd" },
                { "si", "\u0b9a\u0bbf\u0b99\u0bcd\u0b95\u0bb3\u0bbf\u0bb8\u0bcd" },
                { "sk", "\u0bb8\u0bcd\u0bb2\u0bcb\u0bb5\u0bc6\u0b95\u0bcd" },
                { "sl",
                        "\u0bb8\u0bcd\u0bb2\u0bcb\u0bb5\u0bbf\u0ba9\u0bc7\u0baf\u0bbf\u0ba9\u0bcd" },
                { "so", "\u0b9a\u0bcb\u0bae\u0bbe\u0bb2\u0bbf" },
                { "sq", "\u0b85\u0bb2\u0bcd\u0baa\u0bc6\u0ba9\u0bbf\u0baf\u0ba9\u0bcd" },
                { "sr",
                        "\u0b9a\u0bb0\u0bcd\u0baa\u0bbf\u0baf\u0ba9\u0bcd" },
                { "ss", "\u0bb7\u0bbf\u0bb8\u0bcd\u0bb5\u0bbe\u0ba4\u0bbf" },
                { "su", "\u0b9a\u0bc1\u0b9f\u0bbe\u0ba9\u0bc0\u0bb8\u0bcd" },
                { "sv", "\u0bb7\u0bc0\u0bb5\u0bbf\u0b9f\u0bbf\u0bb8\u0bcd" },
                { "sw", "\u0bb8\u0bcd\u0bb5\u0bc6\u0bb9\u0bbf\u0bb2\u0bbf" },
                { "ta", "\u0ba4\u0bae\u0bbf\u0bb4\u0bcd" },
                { "te", "\u0ba4\u0bc6\u0bb2\u0bc1\u0b99\u0bcd\u0b95\u0bc1" },
                { "th", "\u0ba4\u0bbe\u0baf\u0bcd" },
                { "tl", "\u0b9f\u0bbe\u0b95\u0bbe\u0bb2\u0bcb\u0b95\u0bcd" },
                { "tr", "\u0b9f\u0bb0\u0bcd\u0b95\u0bbf\u0bb7\u0bcd" },
                { "uk",
                        "\u0b89\u0b95\u0bcd\u0bb0\u0bc7\u0ba9\u0bbf\u0baf\u0ba9\u0bcd" },
                { "ur", "\u0b89\u0bb0\u0bc1\u0ba4\u0bc1" },
                { "uz", "\u0b89\u0bb8\u0bcd\u0baa\u0bc6\u0b95\u0bcd" },
                { "vi",
                        "\u0bb5\u0bbf\u0baf\u0b9f\u0bcd\u0ba8\u0bbe\u0bae\u0bbf\u0bb8\u0bcd" },
                { "ji", "\u0b88\u0ba4\u0bcd\u0ba4\u0bbf\u0bb7" },
                { "zh", "\u0b9a\u0baf\u0ba9\u0bc0\u0bb8\u0bcd" }, };

        // Returning the local array is enough, because the standard base class copies each pair
        // into its own lookup map instead of keeping the array. Later lookups are answered from
        // that map and do not call this method again.
        return contents;
    }
}
