/*
 * Checks TableParser.parseTables on a string with two markers: each entry keeps the number after
 * the last comma, the text before it, and the marker's start and end offsets.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class TableParserTest {

    @Test
    public void findsEachTableMarkerWithItsIdAndPlace() {
        String text = "a<table>x,1</table>b<table>y,z,22</table>";
        List<TableParser.TableEntry> entries = TableParser.parseTables(text);
        assertEquals(2, entries.size());
        // the last marker comes first, so that callers can replace from the end
        assertEquals(22, entries.get(0).number);
        assertEquals("y,z", entries.get(0).text);
        // Offset 20 is where the second "<table>" begins. The end equals the text length because
        // that marker closes the string.
        assertEquals(20, entries.get(0).start);
        assertEquals(text.length(), entries.get(0).end);
        assertEquals(1, entries.get(1).number);
        assertEquals(1, entries.get(1).start);
    }
}
