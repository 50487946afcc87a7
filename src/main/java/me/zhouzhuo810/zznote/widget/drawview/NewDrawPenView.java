/*
 * Keeps finished strokes in an off-screen bitmap and the stroke in progress in a Path. Moves
 * extend the path; onDraw paints the ground, the bitmap and the path in that order; lifting the
 * finger draws the path into the bitmap. The bitmap always holds strokes on transparency, and the
 * white ground exists only in onDraw and clearBlank. Undo works only if the owner saves each copy
 * given to OnDownListener and passes its file path to pushPath, since the view keeps no copies.
 * Touches are ignored until onSizeChanged has made the bitmap.
 */
package me.zhouzhuo810.zznote.widget.drawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Stack;

/**
 * Hand-drawing board. Strokes are drawn with the current colour and width into a bitmap the size
 * of the view, on a transparent (canvas code 1) or white (canvas code 2) ground. Before each stroke
 * the listener gets a copy of the board, and the paths of those copies, pushed back with pushPath,
 * are what undo returns to.
 */
public class NewDrawPenView extends View {

    public static final int CANVAS_TRANSPARENT = 1;
    public static final int CANVAS_WHITE = 2;

    private final Paint penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path currentPath = new Path();
    /**
     * Last in, first out, so undo restores the snapshot taken before the latest stroke.
     */
    private final Stack<String> snapshotPaths = new Stack<>();

    private Bitmap boardBitmap;
    private Canvas boardCanvas;
    /**
     * Any value other than CANVAS_WHITE acts as transparent.
     */
    private int canvasCode = CANVAS_TRANSPARENT;
    private boolean hasDraw = false;
    private float lastX;
    private float lastY;
    private OnDownListener onDownListener;

    public NewDrawPenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setColor(IPenConfig.PEN_CORLOUR);
        penPaint.setStrokeWidth(20);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size keeps the old bitmap and its strokes.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = boardBitmap;
        boardBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        boardCanvas = new Canvas(boardBitmap);
        // Old strokes are copied at the top-left, so growing adds transparent space and shrinking
        // cuts off the right and bottom. The old bitmap is recycled once copied.
        if (old != null) {
            boardCanvas.drawBitmap(old, 0, 0, null);
            old.recycle();
        }
    }

    public void setOnDownListener(OnDownListener onDownListener) {
        this.onDownListener = onDownListener;
    }

    public void updatePaintColor(int color) {
        penPaint.setColor(color);
    }

    public void updateStrokeWidth(int width) {
        penPaint.setStrokeWidth(width);
    }

    /**
     * 1 draws on a transparent ground, 2 on a white one.
     */
    public void setCanvasCode(int canvasCode) {
        this.canvasCode = canvasCode;
        invalidate();
    }

    public boolean getHasDraw() {
        return hasDraw;
    }

    /**
     * Keeps the path of a snapshot taken before a stroke, for undo.
     */
    public void pushPath(String path) {
        snapshotPaths.push(path);
    }

    /**
     * Returns the board to how it was before the last stroke.
     */
    public void undo() {
        if (snapshotPaths.isEmpty() || boardCanvas == null) {
            return;
        }
        String path = snapshotPaths.pop();
        Bitmap snapshot = BitmapFactory.decodeFile(path);
        // The board is cleared first, so a file that fails to decode leaves it empty. The snapshot
        // is drawn unscaled at the top-left.
        boardCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (snapshot != null) {
            boardCanvas.drawBitmap(snapshot, 0, 0, null);
            snapshot.recycle();
        }
        // After three strokes with three paths pushed, one undo leaves two paths and hasDraw true;
        // the third undo leaves none and hasDraw false.
        hasDraw = !snapshotPaths.isEmpty();
        invalidate();
    }

    /**
     * Wipes the board.
     */
    public void reset() {
        if (boardCanvas != null) {
            boardCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        currentPath.reset();
        // Only the stored paths are dropped; nothing here deletes the files they name.
        snapshotPaths.clear();
        hasDraw = false;
        invalidate();
    }

    /**
     * Forgets the strokes and the undo history.
     */
    public void clearData() {
        reset();
    }

    /**
     * The drawing cut to the area that holds strokes, with the given margin round it, on the
     * board's ground. The whole board when nothing is drawn.
     */
    public Bitmap clearBlank(int blank) {
        // Before the first layout, a 1 by 1 transparent bitmap is returned.
        if (boardBitmap == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        int width = boardBitmap.getWidth();
        int height = boardBitmap.getHeight();
        // One int per pixel: a 1080 by 1920 board needs 2,073,600 ints, about 8 MB.
        int[] pixels = new int[width * height];
        boardBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Bounds start inverted so the first pixel with any alpha sets all four. If right is still
        // -1 afterwards, no such pixel was found. Faint anti-aliased edges count too.
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Color.alpha(pixels[y * width + x]) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            left = 0;
            top = 0;
            right = width - 1;
            bottom = height - 1;
        } else {
            // The margin is clamped to the board. Strokes from x 5 to 30 on a 100-wide board with
            // blank 10 give left 0 and right 40, an inclusive width of 41.
            left = Math.max(0, left - blank);
            top = Math.max(0, top - blank);
            right = Math.min(width - 1, right + blank);
            bottom = Math.min(height - 1, bottom + blank);
        }
        Bitmap result = Bitmap.createBitmap(right - left + 1, bottom - top + 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (canvasCode == CANVAS_WHITE) {
            canvas.drawColor(Color.WHITE);
        }
        // Drawing at minus left and minus top moves the crop to the result's origin, over the
        // white ground when that is chosen.
        canvas.drawBitmap(boardBitmap, -left, -top, null);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (boardCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (onDownListener != null) {
                    // The copy is taken before the stroke starts and is immutable; the view keeps
                    // no reference, so the listener owns it.
                    onDownListener.onDown(boardBitmap.copy(Bitmap.Config.ARGB_8888, false));
                }
                currentPath.reset();
                currentPath.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The previous point is the control point and the midpoint to the new point is the
                // end, which rounds corners: a move from 0,0 to 10,0 ends the curve at 5,0.
                currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // lineTo reaches the final point. The path is then drawn into the board and
                // cleared, so onDraw stops drawing it separately.
                currentPath.lineTo(x, y);
                boardCanvas.drawPath(currentPath, penPaint);
                // A tap without moving leaves a dot.
                boardCanvas.drawPoint(x, y, penPaint);
                currentPath.reset();
                hasDraw = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is dropped without touching the board or hasDraw, though the
                // snapshot from ACTION_DOWN has already gone out.
                currentPath.reset();
                break;
            // Extra pointers are ignored; getX and getY read only the first pointer.
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvasCode == CANVAS_WHITE) {
            canvas.drawColor(Color.WHITE);
        }
        if (boardBitmap != null) {
            canvas.drawBitmap(boardBitmap, 0, 0, null);
        }
        canvas.drawPath(currentPath, penPaint);
    }

    public interface OnDownListener {
        /**
         * @param bitmap a copy of the board as it is before the new stroke
         */
        void onDown(Bitmap bitmap);
    }
}
