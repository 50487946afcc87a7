/*
 * Tracks a pattern gesture and reports it. A down touch clears the last pattern and starts a new
 * one, moves add each new cell under the finger to touchedCells, and lifting the finger builds the
 * code and hands it to the callback, then checks it in verify mode. onDraw rebuilds the line from
 * touchedCells on every redraw. The drawing flag decides whether the line trails to the finger,
 * and linePaint's colour shows a failed check. After a pattern is reported, the owner can call
 * setInterval to hold it with touches refused until clearRunnable clears it.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch layer under the pattern lock grid: it follows the finger over the cells, draws the line
 * through the cells touched, and on lifting the finger reports the pattern as the cell numbers in
 * order ("1235"). In verify mode it also compares the pattern with the password, which is kept as
 * its {@link me.zhouzhuo810.zznote.utils.PasswordCrypto} hash.
 */
public class LockListener extends View {

    private static final int LINE_COLOR = 0xFF2196F3;
    private static final int ERROR_COLOR = 0xFFF44336;

    /**
     * Every element must be a GridCell, because findCell casts each one.
     */
    private final List<GridCell> cells;
    private final boolean verify;
    /**
     * The stored form is compared with PasswordCrypto.encode of the drawn code, not with the raw
     * code.
     */
    private final String password;
    private final Callback callback;

    /**
     * Order is the pattern order; a cell appears at most once.
     */
    private final List<GridCell> touchedCells = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float fingerX;
    private float fingerY;
    private boolean drawing = false;
    /**
     * True while a pattern is held on screen before being cleared; touches are refused then.
     */
    private boolean locked = false;

    /**
     * Runs after the delay posted by setInterval, or directly when setInterval gets 0.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
            locked = false;
            if (callback != null) {
                callback.onCleared();
            }
        }
    };

    @SuppressWarnings("unchecked")
    public LockListener(Context context, List cells, boolean verify, String password, Callback callback) {
        super(context);
        this.cells = cells;
        this.verify = verify;
        this.password = password;
        this.callback = callback;
        linePaint.setStyle(Paint.Style.STROKE);
        // 6 dp, converted to pixels by the screen density.
        linePaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setColor(LINE_COLOR);
    }

    /**
     * Keeps the drawn pattern on screen for the given time, refusing input meanwhile, then clears
     * it. 0 clears at once.
     */
    public void setInterval(long interval) {
        // The pending clear is removed first, so a new call replaces it rather than adding a
        // second one. For example, setInterval(1000) followed by setInterval(0) clears now and
        // never again later.
        removeCallbacks(clearRunnable);
        if (interval <= 0) {
            clearRunnable.run();
            return;
        }
        locked = true;
        postDelayed(clearRunnable, interval);
    }

    private void clearPattern() {
        for (GridCell cell : touchedCells) {
            cell.setTouched(false);
        }
        touchedCells.clear();
        drawing = false;
        // Restores the normal colour after a failed check turned it red.
        linePaint.setColor(LINE_COLOR);
        invalidate();
    }

    private GridCell findCell(float x, float y) {
        for (GridCell cell : cells) {
            if (cell.contains(x, y)) {
                return cell;
            }
        }
        return null;
    }

    private void touchCell(float x, float y) {
        GridCell cell = findCell(x, y);
        // Only a cell under a reported touch point is added, and a cell already in the pattern is
        // skipped.
        if (cell != null && !touchedCells.contains(cell)) {
            cell.setTouched(true);
            touchedCells.add(cell);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, every event is consumed, and onLocked fires once per gesture, on its down
        // event.
        if (locked) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && callback != null) {
                callback.onLocked();
            }
            return true;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                touchCell(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                touchCell(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_UP:
                // drawing is cleared before the pattern is finished, so the next draw no longer
                // runs the line to the finger.
                drawing = false;
                finishPattern();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is discarded without being reported.
                clearPattern();
                break;
            default:
                break;
        }
        // The view redraws after every event, so the trailing line follows the finger.
        invalidate();
        return true;
    }

    private void finishPattern() {
        // A gesture that touched no cell reports nothing.
        if (touchedCells.isEmpty()) {
            return;
        }
        StringBuilder code = new StringBuilder();
        for (GridCell cell : touchedCells) {
            // Numbers 1 to 9 give one digit each; for example, cells 1, 2, 3 and 5 give "1235".
            code.append(cell.getIndex());
        }
        String answer = code.toString();
        // Without a callback nothing is reported or checked.
        if (callback == null) {
            return;
        }
        callback.onAnswerChanged(answer);
        if (verify) {
            if (me.zhouzhuo810.zznote.utils.PasswordCrypto.encode(answer).equals(password)) {
                callback.onVerifySuccess();
            } else {
                // The line stays red until the next clearPattern.
                linePaint.setColor(ERROR_COLOR);
                callback.onVerifyFailed();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (touchedCells.isEmpty()) {
            return;
        }
        path.reset();
        GridCell first = touchedCells.get(0);
        path.moveTo(first.getCenterX(), first.getCenterY());
        for (int i = 1; i < touchedCells.size(); i++) {
            GridCell cell = touchedCells.get(i);
            path.lineTo(cell.getCenterX(), cell.getCenterY());
        }
        // While the finger is down the line also runs from the last cell to the finger.
        if (drawing) {
            path.lineTo(fingerX, fingerY);
        }
        canvas.drawPath(path, linePaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending clear from running once the view has left the window.
        removeCallbacks(clearRunnable);
        super.onDetachedFromWindow();
    }

    public interface Callback {

        /**
         * The pattern just drawn, as cell numbers.
         */
        void onAnswerChanged(String data);

        /**
         * The drawn pattern was cleared after the interval set by setInterval.
         */
        void onCleared();

        /**
         * Called only in verify mode, after onAnswerChanged, when the hash differs.
         */
        void onVerifyFailed();

        /**
         * Called only in verify mode, after onAnswerChanged, when the hash matches.
         */
        void onVerifySuccess();

        /**
         * The screen was touched while input is locked.
         */
        void onLocked();
    }
}
