package swipeback;

/**
 * Callbacks of a page's swipe-back gesture.
 */
public interface SwipeListener {

    /**
     * The page was dragged: fraction of the width (0..1) and offset in pixels.
     */
    void onScroll(float fraction, int px);

    /**
     * The left edge was touched and the drag began.
     */
    void onEdgeTouch();

    /**
     * The page slid out; the activity finishes next.
     */
    void onScrollToClose();
}
