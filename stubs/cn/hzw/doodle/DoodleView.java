/* Small replacement for Doodle (cn.hzw.doodle, not served): shows an image fitted in the view and
 * records finger strokes over it; the result is the image with the strokes at its own size. */
package cn.hzw.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DoodleView extends View {

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(int color, float width) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(width);
        }
    }

    private final Bitmap bitmap;
    private final List<Stroke> strokes = new ArrayList<>();
    private final RectF imageRect = new RectF();
    private final Matrix viewToImage = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float paintSize;
    private int color = 0xFFFF0000;
    private float scale = 1;

    public DoodleView(Context context, Bitmap bitmap, float paintSize) {
        super(context);
        this.bitmap = bitmap;
        this.paintSize = paintSize;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    public void clear() {
        strokes.clear();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        float iw = bitmap.getWidth() * scale;
        float ih = bitmap.getHeight() * scale;
        imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
        viewToImage.setTranslate(-imageRect.left, -imageRect.top);
        viewToImage.postScale(1 / scale, 1 / scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        canvas.save();
        canvas.translate(imageRect.left, imageRect.top);
        canvas.scale(scale, scale);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] p = {event.getX(), event.getY()};
        viewToImage.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Stroke stroke = new Stroke(color, paintSize / scale);
                stroke.path.moveTo(p[0], p[1]);
                strokes.add(stroke);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!strokes.isEmpty()) {
                    strokes.get(strokes.size() - 1).path.lineTo(p[0], p[1]);
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        invalidate();
        return true;
    }

    /** The image with every stroke drawn on it, at the image's own size. */
    public Bitmap render() {
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        return out;
    }
}
