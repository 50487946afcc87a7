/*
 * Shows Album picker images with Glide; an album file is handed on by its path to the URL
 * overload.
 */
package loader;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.AlbumLoader;

/**
 * Loads the pictures of the Album picker with Glide.
 */
public class ImageLoader implements AlbumLoader {

    @Override
    public void load(ImageView imageView, AlbumFile albumFile) {
        load(imageView, albumFile.getPath());
    }

    @Override
    public void load(ImageView imageView, String url) {
        // The Glide request is tied to the view's context and fills the same view it was given.
        Glide.with(imageView.getContext()).load(url).into(imageView);
    }
}
