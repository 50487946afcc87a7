/*
 * Finds "<table>…,N</table>" markers in text and returns one TableEntry per marker. Each entry
 * holds the number after the last comma, the inner text before that comma, and the marker's start
 * and end offsets in the source. Entries come back in reverse order of appearance.
 */
package me.zhouzhuo810.zznote.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TableParser {
    public static List<TableEntry> parseTables(String text) {
        List<TableEntry> entries = new ArrayList<>();
        // The reluctant ".*?" matches each marker separately. "." does not cross line breaks here,
        // so a marker spanning lines is not found. For example "<table>a,b,7</table>" yields text
        // "a,b" and number 7.
        Pattern pattern = Pattern.compile("<table>(.*?)</table>");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String group = matcher.group();
            if (group != null) {
                int start = matcher.start();
                int end = matcher.end();
                if (start > end) {
                    start = matcher.end();
                    end = matcher.start();
                }
                try {
                    // Inner text with no comma makes lastIndexOf return -1, so substring throws; a
                    // non-numeric tail makes parseLong throw. Either way the exception is caught
                    // and the marker is skipped.
                    String tableEntryText = group.substring(group.indexOf("<table>") + "<table>".length(), group.lastIndexOf(","));
                    long number = Long.parseLong(group.substring(group.lastIndexOf(",") + 1, group.lastIndexOf("</table>")));
                    entries.add(new TableEntry(number, start, end, tableEntryText));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Replacing markers in this last-to-first order leaves the start and end of the entries
        // not yet handled still valid.
        Collections.reverse(entries);
        return entries;
    }

    /**
     * start is the index of the first "<" and end is just past the closing tag, both in the
     * original text.
     */
    public static class TableEntry {
        public long number;
        public int start;
        public int end;
        public String text;

        public TableEntry(long number, int start, int end, String text) {
            this.number = number;
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }
}
