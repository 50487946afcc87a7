/* Small replacement for flask colorpicker (com.flask.colorpicker, not served): a colour wheel drawn
 * as rings of dots (hue by angle, saturation by distance from the centre); touching picks the
 * nearest dot's colour. */
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WHEEL_TYPE wheelType = WHEEL_TYPE.FLOWER;
    private int density = 10;
    private int selectedColor = Color.WHITE;
    private float selectedX = Float.NaN;
    private float selectedY = Float.NaN;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        super(context);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setWheelType(WHEEL_TYPE wheelType) {
        this.wheelType = wheelType;
        invalidate();
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        invalidate();
    }

    public void setInitialColor(int color) {
        selectedColor = color;
        selectedX = Float.NaN;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /** Size of a dot on ring i (0 is the centre). */
    private float dotRadius(int ring) {
        float step = radius() / density;
        if (wheelType == WHEEL_TYPE.CIRCLE) {
            return step / 2.5f;
        }
        return Math.max(step / 6f, step / 2.2f * (ring + 1) / density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float step = radius() / density;
        float[] hsv = new float[]{0, 0, 1};
        for (int ring = 0; ring < density; ring++) {
            float r = ring * step;
            int dots = ring == 0 ? 1 : (int) (2 * Math.PI * ring);
            for (int i = 0; i < dots; i++) {
                double angle = 2 * Math.PI * i / dots;
                hsv[0] = (float) Math.toDegrees(angle);
                hsv[1] = (float) ring / (density - 1);
                dotPaint.setColor(Color.HSVToColor(hsv));
                canvas.drawCircle(cx + (float) (r * Math.cos(angle)), cy + (float) (r * Math.sin(angle)), dotRadius(ring), dotPaint);
            }
        }
        if (!Float.isNaN(selectedX)) {
            selectedPaint.setColor(Color.BLACK);
            canvas.drawCircle(selectedX, selectedY, step / 2, selectedPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                pick(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                pick(event.getX(), event.getY());
                if (listener != null) {
                    listener.onColorSelected(selectedColor);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Snaps (x, y) to the nearest dot and takes its colour. */
    private void pick(float x, float y) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float step = radius() / density;
        double dist = Math.hypot(x - cx, y - cy);
        int ring = (int) Math.min(density - 1, Math.round(dist / step));
        int dots = ring == 0 ? 1 : (int) (2 * Math.PI * ring);
        double angle = Math.atan2(y - cy, x - cx);
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        int index = (int) Math.round(angle / (2 * Math.PI) * dots) % dots;
        angle = 2 * Math.PI * index / dots;
        selectedX = cx + (float) (ring * step * Math.cos(angle));
        selectedY = cy + (float) (ring * step * Math.sin(angle));
        selectedColor = Color.HSVToColor(new float[]{(float) Math.toDegrees(angle), (float) ring / (density - 1), 1});
        invalidate();
    }
}
