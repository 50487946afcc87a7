/*
 * Rewrites text character by character into a form that can sit inside a double-quoted JavaScript
 * string literal.
 */
package me.zhouzhuo810.zznote.utils;

/**
 * Escapes text for a JavaScript string literal (the preview pages load markdown through
 * javascript: URLs). Single quotes are left for the callers, who escape them themselves.
 */
public abstract class JsEscapeUtils {

    /**
     * Backslashes, double quotes and line breaks get a backslash, and other control characters
     * and the two JavaScript line separators become \\uXXXX. Null gives "".
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        // Sixteen extra characters give room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Characters with a short JavaScript escape get it: a"b followed by a line break
            // becomes a\"b\n.
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }
}
