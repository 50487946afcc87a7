/*
 * Extends ViewPager with a flag that turns swipe paging on and off, edge handoff for nested
 * pagers, and window-inset delivery to every page. When scanScroll is false, the pager neither
 * intercepts nor handles touches, so swipes stay with its children.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * 自定义的ViewPager
 */
public class ZzViewPager extends ViewPager {

	private boolean scanScroll = true;
	
	/**
	 * 
	 * @param	context	context
	 * @param	attrs	AttributeSet
	 */
	public ZzViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Asks each new page to have insets applied again once it is attached.
		ViewCompat.requestApplyInsets(child);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// A nested pager claims the drag except at its edges: on its last page a leftward drag (dx
		// < 0) and on its first page a rightward drag (dx > 0) return false, so this pager turns
		// the page instead.
		if (v != this && v instanceof ViewPager) {
			ViewPager vp = (ViewPager) v;
			int currItem = vp.getCurrentItem();
			int count = vp.getAdapter().getCount();
			if ((currItem == count - 1) && dx < 0) {
				return false;
			} else if ((currItem == 0) && (dx > 0)) {
				return false;
			}
			return true;
		}

		return super.canScroll(v, checkV, dx, x, y);
	}

	@Override
	public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
		WindowInsets result = super.dispatchApplyWindowInsets(insets);
		// Each child gets the original insets rather than what a sibling consumed; the value
		// returned is the last child's result.
		if (!insets.isConsumed()) {
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				result = getChildAt(i).dispatchApplyWindowInsets(insets);
			}
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept = false;
		try {
			// An IllegalArgumentException thrown during interception is caught, and the event is
			// then not intercepted.
			intercept = scanScroll && super.onInterceptTouchEvent(event);
		}catch (IllegalArgumentException e){
			e.printStackTrace();
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scanScroll && super.onTouchEvent(event);
	}

	/**
	 * 设置是否可以左右滑动视图
	 * @param scanScroll 是否可以左右滑动视图
     */
	public void setScanScroll(boolean scanScroll) {
		this.scanScroll = scanScroll;
	}
}
