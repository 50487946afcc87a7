/*
 * Handles taps and key navigation over clickable spans in a TextView, on top of arrow-key cursor
 * movement. One shared instance receives each touch in onTouchEvent, which stores the widget and
 * its text in fields and passes the event to a gesture detector. On a single tap the detector maps
 * the touch point to a text offset and either calls the span's onClick or, for a URL span, builds
 * a view intent and hands it to UrlActionHelper. Enter or the center key runs navigateLinks to
 * activate the span under the selection. onTakeFocus and initialize add and remove a marker span
 * that navigateLinks reads to tell that focus arrived from behind.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MetaKeyKeyListener;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.jalvovia.CheckboxSpan;
import app.jalvovia.IndexedClickableSpan;
import app.jalvovia.ItemClickableSpan;
import app.jalvovia.PositionClickableSpan;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.zznote.utils.UrlActionHelper;

/**
 * 可点击的移动方法，主要处理链接和清单
 */
public class ClickableMovementMethod extends ArrowKeyMovementMethod {
    /**
     * 单例
     */
    private static ClickableMovementMethod instance;

    /**
     * TextView
     */
    private TextView textView;

    /**
     * Spannable
     */
    private Spannable spannable;

    /**
     * 标记焦点从后方进入的span
     */
    private static Object noCopySpan = new NoCopySpan.Concrete();

    /**
     * GestureDetector
     */
    private GestureDetector gestureDetector = new GestureDetector(AppContextHolder.getContext(), new GestureDetector.OnGestureListener() {
        // Returning false here makes the detector report the down event as not consumed, so
        // onTouchEvent returns false for it.
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The event given here is the up event of the tap. textView and spannable were set by
            // onTouchEvent just before the detector ran, so they belong to the widget being
            // touched.
            int action = e.getAction();
            int x = (int) e.getX();
            int y = (int) e.getY();


            // Converts view coordinates into layout coordinates: for a tap at x=120 with 20px left
            // padding and scrollX 0, x becomes 100.
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();

            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width query returns the spans whose range covers or touches the tapped
            // offset; only the first of them is acted on.
            ClickableSpan[] links = spannable.getSpans(off, off, ClickableSpan.class);

            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // getOffsetForHorizontal clamps taps to the right of the text to the line end,
                    // so a span ending there would still match; this check and x > 0 drop taps
                    // beside the text or in the left padding.
                    boolean isOut = x >= layout.getLineWidth(line);

                    if (!isOut && (x > 0)) {
                        if (links[0] instanceof CheckboxSpan) {
                            links[0].onClick(textView);
                        } else if (links[0] instanceof PositionClickableSpan) {
                            links[0].onClick(textView);
                        } else if (links[0] instanceof ItemClickableSpan) {
                            links[0].onClick(textView);
                        } else if (links[0] instanceof IndexedClickableSpan) {
                            links[0].onClick(textView);
                        } else if (links[0] instanceof URLSpan) {
                            // The span's end offset is passed on with the URL and the view intent,
                            // which is handed to showUrlMenu rather than started here.
                            int end = spannable.getSpanEnd(links[0]);
                            String url = ((URLSpan) links[0]).getURL();

                            Uri uri = Uri.parse(url);
                            Context context = textView.getContext();

                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

                            UrlActionHelper.showUrlMenu(context, intent, url, end);
                        }
                    }

                }
                // Any span under the tap consumes the event, even when the tap fell outside the
                // text and nothing was clicked.
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    });

    /**
     * 构造方法,私有化
     */
    private ClickableMovementMethod() {
    }

    /**
     * 导航到下一个链接
     * @param direction 方向：1点击当前链接，2向上，3向下
     * @param widget widget
     * @param buffer buffer
     * @return 是否成功
     */
    private boolean navigateLinks(int direction, TextView widget,
                                    Spannable buffer) {
        // The visible text band runs from scrollY down by the height minus vertical padding: with
        // scrollY 200, height 1000 and padding 40, the band is 200 to 1160.
        int paddingVer = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
        int viewH = widget.getHeight();
        int top = widget.getScrollY();
        int bot = top + viewH - paddingVer;

        Layout layout = widget.getLayout();

        // 得到第一个可见行和最后一个可见行
        int firstLine = layout.getLineForVertical(top);
        int lastLine = layout.getLineForVertical(bot);

        // Character offsets from the start of the first visible line to the end of the last
        // visible line bound the spans that up and down navigation can choose from.
        int firstOff = layout.getLineStart(firstLine);
        int lastOff = layout.getLineEnd(lastLine);


        ClickableSpan[] links = buffer.getSpans(firstOff, lastOff, ClickableSpan.class);
        int selStart = Selection.getSelectionStart(buffer);
        int selEnd = Selection.getSelectionEnd(buffer);

        // The selection may run backward, so its ends are ordered before comparing.
        int selMin = Math.min(selStart, selEnd);
        int selMax = Math.max(selStart, selEnd);

        // 小于0则取文本长度
        if (selMin < 0 && (buffer.getSpanStart(noCopySpan) >= 0)) {
            // With no selection and the marker span set by onTakeFocus, focus came from behind, so
            // the cursor is treated as being at the end of the text.
            selMin = selMax = buffer.length();
        }

        if (selMin > lastOff) {
            // A selection below the visible band acts as if it were past every visible span, so
            // moving up picks the last visible one.
            selMin = selMax = Integer.MAX_VALUE;
        }

        if (selMax < firstOff) {
            // A selection above the visible band acts as if it were before every visible span, so
            // moving down picks the first visible one.
            selMin = selMax = -1;
        }

        switch (direction) {
            case 1:
                // Direction 1 activates a span only when a selected range exists and exactly one
                // clickable span lies within it.
                if (selMin == selMax) {
                    return false;
                }
                ClickableSpan[] currentSpan = buffer.getSpans(selMin, selMax, ClickableSpan.class);
                if (currentSpan.length != 1) {
                    return false;
                }

                if (currentSpan[0] instanceof CheckboxSpan) {
                    currentSpan[0].onClick(widget);
                } else if (currentSpan[0] instanceof PositionClickableSpan) {
                    currentSpan[0].onClick(widget);
                } else if (currentSpan[0] instanceof ItemClickableSpan) {
                    currentSpan[0].onClick(widget);
                } else if (currentSpan[0] instanceof IndexedClickableSpan) {
                    currentSpan[0].onClick(widget);
                } else if (currentSpan[0] instanceof URLSpan) {
                    int end = buffer.getSpanEnd(currentSpan[0]);
                    String url = ((URLSpan) currentSpan[0]).getURL();

                    Uri uri = Uri.parse(url);
                    Context context = widget.getContext();

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

                    UrlActionHelper.showUrlMenu(context, intent, url, end);
                }

                // This returns false even after a click, so handleMovementKey then passes the key
                // on to the superclass as well.
                return false;
            case 2:
                int bestStart = -1;
                int bestEnd = -1;

                // Direction 2 picks the span with the largest end before the selection's end: with
                // links at 10–15 and 30–40 and 30–40 selected, 10–15 is chosen. With a collapsed
                // selection every span qualifies, so the last visible one is picked.
                for (ClickableSpan link : links) {
                    int end = buffer.getSpanEnd(link);
                    if (end < selMax
                            || selMin == selMax) {
                        if (end > bestEnd) {
                            bestStart = buffer.getSpanStart(link);
                            bestEnd = end;
                        }
                    }
                }

                if (bestStart >= 0) {
                    // The anchor is set at the span's end and the cursor at its start.
                    Selection.setSelection(buffer, bestEnd, bestStart);
                    return true;
                }
                break;
            case 3:
                int best = Integer.MAX_VALUE;
                int bestStart2 = Integer.MAX_VALUE;

                // Direction 3 picks the span with the smallest start after the selection's start:
                // with 10–15 selected, a link at 30–40 is chosen. With a collapsed selection the
                // first visible span is picked.
                for (ClickableSpan link : links) {
                    int start = buffer.getSpanStart(link);
                    if (start > selMin || selMin == selMax) {
                        if (start < bestStart2) {
                            bestStart2 = start;
                            best = buffer.getSpanEnd(link);
                        }
                    }
                }

                if (best < Integer.MAX_VALUE) {
                    Selection.setSelection(buffer, bestStart2, best);
                    return true;
                }
                break;
            default:
        }
        return false;
    }

    /**
     * 是否按下了shift键
     * @param text Spannable
     * @return 是否按下了shift键
     */
    private static boolean isShiftPressed(Spannable text) {
        // getMetaState returns 1 for an active shift and 2 for a locked one, so only an active,
        // unlocked shift extends the selection.
        return (MetaKeyKeyListener.getMetaState(text, KeyEvent.META_SHIFT_ON) == 1);
    }

    /**
     * 单例
     * @return 单例
     */
    public static MovementMethod getInstance() {
        // The instance is created on the first call and then shared by every TextView that uses
        // it.
        if (instance == null) {
            instance = new ClickableMovementMethod();
        }

        return instance;
    }

    @Override
    protected boolean bottom(TextView widget, Spannable buffer) {
        // Exceptions from the selection calls are swallowed, and the key is always reported as
        // handled.
        if (isShiftPressed(buffer)) {
            try {
                Selection.extendSelection(buffer, buffer.length());
            } catch (Exception ignored) {
            }
        } else {
            try {
                Selection.setSelection(buffer, buffer.length());
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    @Override
    protected boolean down(TextView widget, Spannable buffer) {
        Layout layout = widget.getLayout();
        if (isShiftPressed(buffer)) {
            try {
                // With shift held, a failure is still reported as handled through the return
                // below; without shift, a failure returns false.
                return Selection.extendDown(buffer, layout);
            } catch (Exception ignored) {
            }

            return true;
        } else {
            try {
                return Selection.moveDown(buffer, layout);
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    @Override
    protected boolean handleMovementKey(TextView widget, Spannable buffer,
                                        int keyCode, int movementMetaState, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Only the first unmodified press activates a link; repeats and releases fall
                // through to normal cursor handling.
                if (KeyEvent.metaStateHasNoModifiers(movementMetaState)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getRepeatCount() == 0 && navigateLinks(1,
                            widget, buffer)) {
                        return true;
                    }
                }
                break;
            default:
        }
        return super.handleMovementKey(widget, buffer, keyCode, movementMetaState, event);
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        // Clears any marker left by an earlier backward focus, so a fresh buffer does not start at
        // the end.
        text.removeSpan(noCopySpan);
    }

    @Override
    protected boolean left(TextView widget, Spannable buffer) {
        Layout layout = widget.getLayout();

        if (isShiftPressed(buffer)) {
            try {
                return Selection.extendLeft(buffer, layout);
            } catch (Exception ignored) {
                // A failed extension still counts as handled, while a failed move falls through to
                // return false.
                return true;
            }
        } else {
            try {
                return Selection.moveLeft(buffer, layout);
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    @Override
    public void onTakeFocus(TextView view, Spannable text, int dir) {
        // Backward focus places a zero-width point span at offset 0 as a marker for navigateLinks;
        // any other direction removes it.
        if ((dir & View.FOCUS_BACKWARD) != 0) {
            text.setSpan(noCopySpan, 0, 0, Spannable.SPAN_POINT_POINT);
        } else {
            text.removeSpan(noCopySpan);
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // The fields must be set before the detector runs, because its listener reads them and not
        // the method arguments.
        this.textView = widget;
        this.spannable = buffer;
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected boolean right(TextView widget, Spannable buffer) {
        Layout layout = widget.getLayout();
        if (isShiftPressed(buffer)) {
            try {
                return Selection.extendRight(buffer, layout);
            } catch (Exception ignored) {
                return true;
            }
        } else {
            try {
                return Selection.moveRight(buffer, layout);
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    @Override
    public boolean canSelectArbitrarily() {
        // Lets the selection be placed at any offset, not only where key movement can reach.
        return true;
    }

    @Override
    protected boolean top(TextView widget, Spannable buffer) {
        // As in bottom, failures are ignored and the key is always reported as handled.
        if (isShiftPressed(buffer)) {
            try {
                Selection.extendSelection(buffer, 0);
            } catch (Exception ignored) {
            }
        } else {
            try {
                Selection.setSelection(buffer, 0);
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    @Override
    protected boolean up(TextView widget, Spannable buffer) {
        Layout layout = widget.getLayout();
        if (isShiftPressed(buffer)) {
            try {
                return Selection.extendUp(buffer, layout);
            } catch (Exception ignored) {
                return true;
            }
        } else {
            try {
                return Selection.moveUp(buffer, layout);
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
