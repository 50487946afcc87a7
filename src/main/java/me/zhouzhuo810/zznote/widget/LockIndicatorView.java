/*
 * Draws nine dots in a 3x3 grid sized to the view. It fills each dot whose digit appears in the
 * answer string given to setAnswer, which also asks for a redraw.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small 3x3 preview of a pattern: the dots whose numbers are in the answer are filled, the others
 * are rings.
 */
public class LockIndicatorView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String answer = "";

    public LockIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.GRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF2196F3);
    }

    public void setAnswer(String answer) {
        // A null answer becomes empty, which draws every dot as a ring.
        this.answer = answer == null ? "" : answer;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        // A quarter of the smaller cell side keeps neighbouring dots apart.
        float radius = Math.min(cellWidth, cellHeight) / 4f;
        for (int i = 0; i < 9; i++) {
            // i % 3 gives the column and i / 3 the row; for example, i = 5 is column 2, row 1.
            float cx = cellWidth * (i % 3) + cellWidth / 2f;
            float cy = cellHeight * (i / 3) + cellHeight / 2f;
            // Dot i is filled if the digit '1' + i appears anywhere in the answer, so order and
            // repeats do not matter. For example, "1235" fills dots 0, 1, 2 and 4.
            boolean on = answer.indexOf((char) ('1' + i)) >= 0;
            canvas.drawCircle(cx, cy, radius, on ? fillPaint : ringPaint);
        }
    }
}
