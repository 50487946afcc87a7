/* Small replacement for keqiang Breadcrumb (com.keqiang.breadcrumb, not served): one crumb, a
 * folder path and the name shown for it. */
package com.keqiang.breadcrumb;

public class FolderItem {

    private final String path;
    private final String name;

    public FolderItem(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
