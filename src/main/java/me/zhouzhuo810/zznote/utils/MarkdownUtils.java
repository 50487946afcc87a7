/*
 * Turns note text into short plain previews. Both methods return an empty string for null and cap
 * input at 240 characters before processing. numberOrderedList numbers list markers, and
 * stripMarkdown removes markup through a fixed sequence of replacements.
 */
package me.zhouzhuo810.zznote.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MarkdownUtils {
    public static String numberOrderedList(String text) {
        if (text == null) {
            return "";
        }
        if (text.length() > 240) {
            text = text.substring(0, 240);
        }
        String ulLab = PreferenceUtils.getStringOrDefault("sp_key_of_tool_ul_label", "、");
        // The trailing space lets a final marker that lost its space, for example text cut to end
        // in "ol、", still match "ol、 ".
        text += " ";
        String temp = text;
        String uolm = "ol、 ";
        Pattern pattern = Pattern.compile(uolm);
        Matcher matcher = pattern.matcher(temp);
        int index = 0;
        // 将每个 "ol、 " 标记依次替换为序号加标签
        while (matcher.find()) {
            // Matches are counted on the unchanged string while each pass rewrites the first
            // remaining marker, so "ol、 a ol、 b" with the default label becomes "1、a 2、b ".
            index++;
            temp = temp.replaceFirst(uolm, index + ulLab);
        }
        // Full-width spaces (U+3000) are removed after numbering.
        temp = temp.replace("　", "");
        return temp;
    }

    public static String stripMarkdown(String text) {
        if (text == null) {
            return "";
        }
        if (text.length() > 240) {
            text = text.substring(0, 240);
        }
        text = text.replaceAll("\\</*p[^>]*\\>", "");
        // Images are removed before links because the link pattern would otherwise match the
        // bracket part and leave the "!".
        text = text.replaceAll("!\\[[^\\]]+\\]\\([^\\)]+\\)", "");
        text = text.replaceAll("\\</*font[^>]*\\>", "");
        text = text.replaceAll("\\[[^\\]]+\\]\\([^\\)]+\\)", "");
        text = text.replace("# ", "");
        text = text.replace("<br>", "");
        text = text.replace("<br", "");
        // Longer tokens go first, such as "***" before "**", "# " before "#", "<br>" before "<br",
        // and the task boxes before "- ", or the shorter one would consume part of the longer.
        text = text.replace("***", "");
        text = text.replace("**", "");
        text = text.replace("> ", "");
        text = text.replace("#", "");
        text = text.replace("～～", "");
        text = text.replace("- [ ] ", "❌ ");
        text = text.replace("- [x] ", "✅ ");
        text = text.replace("- ", "");
        text = text.replace("$$", "");
        return text.trim();
    }
}
