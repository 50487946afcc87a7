/*
 * An abstract layout whose ViewDragHelper callback moves a top view and a bottom view together
 * vertically. The top view cannot be dragged below top 0, and the bottom view cannot be dragged
 * above top 0. Each move of one view offsets the other by the same dy. On release, the dragged
 * view and its vertical velocity go to settleView.
 */
package me.zhouzhuo810.zznote.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

public abstract class ViewDragLayout extends ViewGroup {

    private View topView;
    private View bottomView;

    protected ViewDragLayout(){
        super(null);
    }

    private void settleView(View releasedChild, float yvel) {
        throw null;
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any child can be captured, but clamping and linked offsets apply only to topView and
            // bottomView.
            return true;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (child == topView) {
                if (top > 0) {
                    return 0;
                }
            } else if (child == bottomView) {
                if (top < 0) {
                    return 0;
                }
            }
            return top;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (changedView == topView) {
                // Shifting the partner by the same dy keeps the gap between the two views constant
                // during a drag.
                bottomView.offsetTopAndBottom(dy);
            } else if (changedView == bottomView) {
                topView.offsetTopAndBottom(dy);
            }
            // Posting an invalidate for the next animation frame makes the layout redraw both
            // moved views.
            ViewCompat.postInvalidateOnAnimation(ViewDragLayout.this);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            settleView(releasedChild, yvel);
        }
    }
}
