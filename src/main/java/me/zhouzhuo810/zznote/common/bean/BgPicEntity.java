/*
 * Holds a background picture choice: whether a picture is set, its file path, and a file Uri built
 * from that path.
 */
package me.zhouzhuo810.zznote.common.bean;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class BgPicEntity {
    public Uri uri;
    public String path;
    public boolean hasPic;

    public BgPicEntity(boolean hasPic, String path) {
        this.path = path;
        this.hasPic = hasPic;
        if (hasPic && !TextUtils.isEmpty(path)) {
            try {
                File file = new File(path);
                if (file.exists()) {
                    this.uri = Uri.fromFile(file);
                }
            } catch (Exception e) {
                this.uri = Uri.parse("file://" + path);
            }
        }
    }
}
