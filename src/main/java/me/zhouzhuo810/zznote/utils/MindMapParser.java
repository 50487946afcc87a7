/*
 * Finds each <mindMap>content,id</mindMap> span in a string and turns it into an entry holding the
 * numeric id, the span's start and end offsets in the input, and the content text. The list is
 * returned with the last span first.
 */
package me.zhouzhuo810.zznote.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MindMapParser {

    /**
     * The split is at the last comma, so for input a<mindMap>x,y,42</mindMap> the entry gets
     * content x,y, id 42, start 1 and end 26 (exclusive). A span with no comma, or with a
     * non-numeric id, throws inside the try; it is logged and skipped. Because . does not match
     * line breaks here, a span that crosses a newline is never found.
     */
    public static List<MindMapEntry> parseMindMaps(String input) {
        List<MindMapEntry> mindMapList = new ArrayList<>();
        // Regular expression to match <mindMap> tags
        Pattern pattern = Pattern.compile("<mindMap>(.*?)</mindMap>");
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {
            String mindMapString = matcher.group();
            int start = matcher.start();
            int end = matcher.end();
            if (start > end) {
                int txx = start;
                start = end;
                end = txx;
            }

            try {
                String contentString = mindMapString.substring(
                        mindMapString.indexOf("<mindMap>") + "<mindMap>".length(),
                        mindMapString.lastIndexOf(",")
                );
                String idString = mindMapString.substring(
                        mindMapString.lastIndexOf(",") + ",".length(),
                        mindMapString.lastIndexOf("</mindMap>")
                );
                long id = Long.parseLong(idString);
                MindMapEntry entry = new MindMapEntry(id, start, end, contentString);
                mindMapList.add(entry);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // With the last span first, a caller can replace each entry's startIndex to endIndex range
        // in turn, and the offsets of the entries still waiting stay valid.
        Collections.reverse(mindMapList);
        return mindMapList;
    }

    public static class MindMapEntry {
        public long id;
        public int startIndex;
        public int endIndex;
        public String content;

        public MindMapEntry(long id, int startIndex, int endIndex, String content) {
            this.id = id;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.content = content;
        }
    }
}
