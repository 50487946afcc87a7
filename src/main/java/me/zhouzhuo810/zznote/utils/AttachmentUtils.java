/*
 * Extracts file paths of attachments referenced in note content and picks a cover image for a
 * note. Content is scanned with regular expressions for <img>, <table> and <mindMap> tags and for
 * Markdown image links. collectAttachments gathers every such path whose file exists on disk, plus
 * the camera and location files. getCoverImagePath returns the first candidate without checking
 * the disk. Table and mind-map tags share one parsing convention: the path follows the opening tag
 * and ends at the last comma inside the match.
 */
package me.zhouzhuo810.zznote.utils;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;

public abstract class AttachmentUtils {
    /**
     * Returns paths in a fixed order: images, then tables, then mind maps, then camera files, then
     * the location file. Only paths whose file exists are included, and duplicates are kept.
     * content must be non-null because each scanner calls Pattern.matcher on it.
     */
    public static List collectAttachments(String content, String camera, String location) {
        List list = new ArrayList<>();
        List images = findImages(content);
        list.addAll(images);
        List tables = findTables(content);
        list.addAll(tables);
        List mindMaps = findMindMaps(content);
        list.addAll(mindMaps);
        if (!TextUtils.isEmpty(camera)) {
            // camera may hold several paths joined by commas; for example "/a.jpg,/b.jpg" yields
            // two candidates, each checked on its own.
            if (camera.contains(",")) {
                String[] split = camera.split(",");
                for (String s : split) {
                    File file = new File(s);
                    if (file.exists()) {
                        list.add(s);
                    }
                }
            } else {
                File file = new File(camera);
                if (file.exists()) {
                    list.add(camera);
                }
            }
        }
        if (!TextUtils.isEmpty(location)) {
            File file = new File(location);
            if (file.exists()) {
                list.add(location);
            }
        }
        return list;
    }

    private static List findMindMaps(String content) {
        // The lazy (.*?) ends each match at the nearest closing tag, so several mind maps on one
        // line are found separately. '.' does not match line breaks, so a tag spanning lines is
        // not found.
        Pattern p = Pattern.compile("<mindMap>(.*?)</mindMap>");
        Matcher m = p.matcher(content);
        List list = new ArrayList();
        while (m.find()) {
            String s = m.group();
            if (s != null) {
                int indexStart = s.indexOf("<mindMap>");
                // The path runs from just after the 9-character opening tag to the last comma in
                // the match. For example <mindMap>/x/m.png,x</mindMap> yields /x/m.png.
                int indexEnd = s.lastIndexOf(",");
                String filePath = s.substring(indexStart + 9, indexEnd);
                File file = new File(filePath);
                if (file.exists()) {
                    list.add(filePath);
                }
            }
        }
        return list;
    }

    private static List findImages(String content) {
        Pattern p = Pattern.compile("<img>(.*?)</img>");
        Matcher m = p.matcher(content);
        List list = new ArrayList();
        while (m.find()) {
            String s = m.group();
            if (s != null) {
                int indexStart = s.indexOf("<img>");
                // s.length() - 6 drops the 6-character closing tag, and +5 skips the 5-character
                // opening tag, so <img>/p/a.jpg</img> yields /p/a.jpg.
                int indexEnd = s.length() - 6;
                String filePath = s.substring(indexStart + 5, indexEnd);
                File file = new File(filePath);
                if (file.exists()) {
                    list.add(filePath);
                }
            }
        }
        p = Pattern.compile("!\\[[^\\]]+\\]\\([^\\)]+\\)");
        m = p.matcher(content);
        while (m.find()) {
            String s = m.group();
            if (s != null) {
                int indexStart = s.indexOf("file://");
                int indexEnd = s.length() - 1;
                String filePath = s.substring(indexStart + 7, indexEnd);
                File file = new File(filePath);
                if (file.exists()) {
                    list.add(filePath);
                }
            }
        }
        return list;
    }

    private static List findTables(String content) {
        Pattern p = Pattern.compile("<table>(.*?)</table>");
        Matcher m = p.matcher(content);
        List list = new ArrayList();
        while (m.find()) {
            String s = m.group();
            if (s != null) {
                int indexStart = s.indexOf("<table>");
                // Same layout as mind-map tags: the path comes after the 7-character <table> and
                // runs up to the last comma, so <table>/t/1.png,x</table> gives /t/1.png.
                int indexEnd = s.lastIndexOf(",");
                String filePath = s.substring(indexStart + 7, indexEnd);
                File file = new File(filePath);
                if (file.exists()) {
                    list.add(filePath);
                }
            }
        }
        return list;
    }

    public static String extractFirstMarkdownImage(String content) {
        if (content == null) {
            return null;
        }
        Pattern p = Pattern.compile("!\\[[^\\]]+\\]\\([^\\)]+\\)");
        Matcher m = p.matcher(content);

        while (m.find()) {
            String s = m.group();
            if (s != null) {
                int indexStart = s.indexOf("(");
                int indexEnd = s.length() - 1;
                String filePath = s.substring(indexStart + 1, indexEnd);
                return filePath;
            }
        }
        return null;
    }


    /**
     * Chooses a cover by priority: the first image already in the image box, else the first <img>
     * tag, then the first <table>, then the first <mindMap>. Unlike collectAttachments, none of
     * these is checked for existence, and Markdown images are not considered. Returns null when
     * content is null and the box holds no images.
     */
    public static String getCoverImagePath(String content, ZzImageBox imageBox) {
        if (imageBox != null) {
            List allImages = imageBox.getAllImages();
            if (!CollectionUtils.isEmpty(allImages)) {
                return (String) allImages.get(0);
            }
        }
        if (content == null) {
            return null;
        }

        String img = findFirstImgTag(content);
        if (img != null) {
            return img;
        }
        String table = findFirstTable(content);
        if (table != null) {
            return table;
        }
        String mindMap = findFirstMindMap(content);
        if (mindMap != null) {
            return mindMap;
        }
        return null;
    }

    /**
     * Parses exactly like the first pass of findImages but returns the first match, because a
     * successful find never yields a null group.
     */
    private static String findFirstImgTag(String content) {
        Pattern p = Pattern.compile("<img>(.*?)</img>");
        Matcher m = p.matcher(content);
        while (m.find()) {
            String s = m.group();
            if (s != null) {
                int indexStart = s.indexOf("<img>");
                int indexEnd = s.length() - 6;
                String filePath = s.substring(indexStart + 5, indexEnd);
                return filePath;
            }
        }
        return null;
    }

    private static String findFirstMindMap(String content) {
        Pattern p = Pattern.compile("<mindMap>(.*?)</mindMap>");
        Matcher m = p.matcher(content);
        while (m.find()) {
            String s = m.group();
            if (s != null) {
                int indexStart = s.indexOf("<mindMap>");
                int indexEnd = s.lastIndexOf(",");
                String filePath = s.substring(indexStart + 9, indexEnd);
                return filePath;
            }
        }
        return null;
    }

    private static String findFirstTable(String content) {
        Pattern p = Pattern.compile("<table>(.*?)</table>");
        Matcher m = p.matcher(content);
        while (m.find()) {
            String s = m.group();
            if (s != null) {
                int indexStart = s.indexOf("<table>");
                int indexEnd = s.lastIndexOf(",");
                String filePath = s.substring(indexStart + 7, indexEnd);
                return filePath;
            }
        }
        return null;
    }
}
