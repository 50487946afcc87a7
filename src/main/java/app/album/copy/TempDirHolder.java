package app.album.copy;

import android.content.Context;

import storage.StorageDirs;

import java.io.File;

/**
 * Makes sure the directory from StorageDirs exists as a folder, removing a plain file that holds
 * its name.
 */
public class TempDirHolder{

    private File dir;

    public TempDirHolder(Context context) {
        this.dir = StorageDirs.getDirectory(context);

        if (dir.exists() && dir.isFile()) {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

}
