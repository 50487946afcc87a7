/*
 * Organizes files on a WebDAV share into per-year folders under a root path and uploads local
 * files into those folders. organizeByYear lists the root once and works out a year for each file
 * entry. The year comes from the creation date, else the modification date, else a yyyyMMdd prefix
 * in the name, else the current time. It then creates the needed year folders and moves each file
 * into its folder. Paths are joined with File.separator, and entries named "/", "@eaDir" or
 * "ZzNotePicture" are skipped both here and in listFilesRecursive.
 */
package me.zhouzhuo810.zznote.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import webdav.DavResource;
import webdav.WebDavClient;

public class PhotoArchiver{
    private final WebDavClient client;
    private final String rootPath;
    
    public PhotoArchiver(WebDavClient client, String rootPath) {
        this.client = client;
        this.rootPath = rootPath;
    }
    
    // 解析日期从文件名（yyyyMMdd开头）
    private Date parseDate(String fileName) {
        // Takes the first 8 characters as the date, so substring requires the name to be at least
        // 8 characters long.
        String dateStr = fileName.substring(0, 8);
        return DateFormatUtils2.parse2(dateStr, "yyyyMMdd");
    }
    
    // 格式化为yyyy
    private String formatYear(Date date) {
        return DateFormatUtils2.format2(date, "yyyy");
    }
    
    // 确保目录存在
    public void ensureFolder(String relativePath) {
        // Only the last path level is created, so rootPath must already exist on the server.
        String fullPath = rootPath + File.separator + relativePath;
        if (!client.exists(fullPath)) {
            client.createDirectory(fullPath);
        }
    }
    
    // 扫描并整理文件
    public void organizeByYear() {
        // 1. 列出根目录下所有条目
        List<DavResource> files = client.list(rootPath);
        
        // 2. 提取所有唯一的年份
        List<String> years = new ArrayList<>();
        for (DavResource file : files) {
            String name = file.getName();
            if (name.equals("/") || "@eaDir".equals(name) || "ZzNotePicture".equals(name)) {
                continue;
            }
            // An entry counts as a file when its name contains a dot or it is not a directory, so
            // a folder named "a.b" is treated as a file too.
            if (name.contains(".") || !file.isDirectory()) {
                // 忽略目录
                Date exif = file.getCreation();
                Date date;
                if (exif != null) {
                    date = exif;
                } else {
                    Date lastModified = file.getModified();
                    if (lastModified != null) {
                        date = lastModified;
                    } else {
                        // 从文件名解析
                        date = parseDate(name);
                    }
                }
                if (date == null) {
                    date = new Date();
                }
                String year = formatYear(date);
                // years keeps first-seen order without duplicates, so each folder is checked or
                // created once.
                if (!years.contains(year)) years.add(year);
            }
        }
        
        // 3. 创建所有年份目录
        for (String year : years) {
            // Every folder is created before any move, since a WebDAV MOVE into a missing
            // collection fails.
            ensureFolder(year);
        }
        
        // 4. 移动文件到对应年份目录
        for (DavResource file : files) {
            String name = file.getName();
            if (name.equals("/") || "@eaDir".equals(name) || "ZzNotePicture".equals(name)) {
                continue;
            }
            if (name.contains(".") || !file.isDirectory()) {
                Date exif = file.getCreation();
                Date date;
                if (exif != null) {
                    date = exif;
                } else {
                    Date lastModified = file.getModified();
                    if (lastModified != null) {
                        date = lastModified;
                    } else {
                        // 从文件名解析
                        date = parseDate(name);
                    }
                }
                if (date == null) {
                    date = new Date();
                }
                String year = formatYear(date);
                String fileUrl = rootPath + File.separator + name;
                // For example, rootPath "/photos" and a file "a.jpg" whose year is Y give
                // "/photos/Y/a.jpg".
                String destPath = rootPath + File.separator + year + File.separator + name;
                client.move(fileUrl, destPath);
            }
        }
    }

    /**
     * Puts the file at rootPath/year/fileName without creating the year folder, so
     * ensureFolder(year) must have run first. A missing local file is skipped silently, and the
     * MIME type comes from fileName rather than localFilePath.
     */
    public void uploadToYearFolder(String localFilePath, String fileName, Date date) {
        String year = formatYear(date);
        String folderPath = year + "/";
        String destPath = rootPath + File.separator + folderPath + fileName;
        File file = new File(localFilePath);
        if (file.exists()) {
            client.put(destPath, file, getMimeType(fileName));
        }
    }

    /**
     * Maps the extension case-insensitively to a content type. Null or unknown names default to
     * image/jpeg, and .json is sent as text/plain.
     */
    public String getMimeType(String localFilePath) {
        if (localFilePath == null) return "image/jpeg";
        if (localFilePath.toLowerCase().endsWith(".jpg") ||
                localFilePath.toLowerCase().endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (localFilePath.toLowerCase().endsWith(".png")) {
            return "image/png";
        } else if (localFilePath.toLowerCase().endsWith(".json")) {
            return "text/plain";
        } else if (localFilePath.toLowerCase().endsWith(".zip")) {
            return "application/zip";
        } else if (localFilePath.toLowerCase().endsWith(".gif")) {
            return "image/gif";
        } else if (localFilePath.toLowerCase().endsWith(".mp3")) {
            return "audio/mp3";
        } else if (localFilePath.toLowerCase().endsWith(".wav")) {
            return "audio/wav";
        } else if (localFilePath.toLowerCase().endsWith(".3gp")) {
            return "video/3gp";
        } else if (localFilePath.toLowerCase().endsWith(".mp4")) {
            return "video/mp4";
        } else if (localFilePath.toLowerCase().endsWith(".pen")) {
            return "application/octet-stream";
        }
        return "image/jpeg";
    }
    
    // 递归获取所有文件
    public List<DavResource> listFilesRecursive(String relativePath) {
        List<DavResource> allFiles = new ArrayList<>();
        
        String searchDir = rootPath + (relativePath != null && !relativePath.isEmpty() ? File.separator + relativePath : "");

        List<DavResource> items = client.list(searchDir);
        
        for (DavResource item : items) {
            String itemName = item.getName();

            if (itemName.equals("/")) {
                continue;
            }

            if (relativePath != null && itemName.equals(new File(relativePath).getName())) {
                continue;
            }
            if ("@eaDir".equals(itemName)) {
                continue;
            }
            if ("ZzNotePicture".equals(itemName)) {
                continue;
            }
            
            if (itemName.contains(".") || !item.isDirectory()) {
                // 文件，添加到列表
                allFiles.add(item);
            } else {
                // 文件夹，递归搜索
                String childPath = relativePath != null && !relativePath.isEmpty()
                        ? relativePath + File.separator + itemName : itemName;
                List<DavResource> subFiles = listFilesRecursive(childPath);
                allFiles.addAll(subFiles);
            }
        }
        
        return allFiles;
    }
}
