/* Small replacement for PhotoView (com.github.chrisbanes.photoview, not served): the zoom state of
 * a PhotoView. */
package com.github.chrisbanes.photoview;

public class PhotoViewAttacher {

    private final PhotoView view;

    PhotoViewAttacher(PhotoView view) {
        this.view = view;
    }

    /** Fits the view's current image anew, as after a new drawable arrives. */
    public void update() {
        view.resetMatrix();
    }
}
