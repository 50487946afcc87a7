package app.album.copy;

import android.content.Context;

import com.yanzhenjie.album.util.AlbumUtils;

import java.io.File;

/**
 * Makes sure Album's root directory exists as a folder, removing a plain file that holds
 * its name.
 */
public class TempDirHolder{

    private File dir;

    public TempDirHolder(Context context) {
        this.dir = AlbumUtils.getAlbumRootPath(context);

        if (dir.exists() && dir.isFile()) {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

}
