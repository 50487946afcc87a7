/*
 * setState is the single entry point: it stores the state, starts or stops the scan animator,
 * redraws and schedules a delayed listener callback carrying whatever state is current when it
 * fires. onDraw takes its colour from the state and draws either a full ring or a turning 270°
 * arc, then four pairs of nested arcs. The animator only updates sweepStart and requests redraws,
 * and detaching stops both the animator and any pending callback.
 */
package me.zhouzhuo810.zznote.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Fingerprint indicator. States: 0 waiting, 1 not recognised (red), 2 recognised (green),
 * 3 scanning (a turning arc). The listener hears of a state once it has been shown for a moment,
 * so a result stays visible before the screen acts on it.
 */
public class FingerPrinterView extends View {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_WRONG = 1;
    public static final int STATE_CORRECT = 2;
    public static final int STATE_SCANNING = 3;

    private static final long SHOW_DURATION = 600;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    /**
     * Any int is accepted; values outside the four constants draw in grey like STATE_NORMAL.
     */
    private int state = STATE_NORMAL;
    private float sweepStart;
    private ValueAnimator scanAnimator;
    private OnStateChangedListener onStateChangedListener;

    /**
     * Reads state when it runs, not when it was posted, so it always reports the latest state.
     */
    private final Runnable notifyState = new Runnable() {
        @Override
        public void run() {
            if (onStateChangedListener != null) {
                onStateChangedListener.onStateChanged(state);
            }
        }
    };

    public FingerPrinterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        // Cancelling first means only the last of several quick changes is reported; e.g. WRONG
        // and then SCANNING 200 ms later yield one callback with SCANNING at 800 ms. Setting the
        // same state again also restarts the 600 ms wait.
        removeCallbacks(notifyState);
        if (state == STATE_SCANNING) {
            startScan();
        } else {
            stopScan();
        }
        invalidate();
        postDelayed(notifyState, SHOW_DURATION);
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    private void startScan() {
        if (scanAnimator != null) {
            // A running animator is kept, so repeated SCANNING calls neither stack animations nor
            // restart the rotation.
            return;
        }
        // Linear 0 to 360 over 1200 ms, repeated forever: one full turn every 1.2 s.
        scanAnimator = ValueAnimator.ofFloat(0, 360);
        scanAnimator.setDuration(1200);
        scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanAnimator.setInterpolator(new LinearInterpolator());
        scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepStart = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        scanAnimator.start();
    }

    private void stopScan() {
        if (scanAnimator != null) {
            scanAnimator.cancel();
            // Nulled so the next SCANNING state builds a fresh animator.
            scanAnimator = null;
        }
    }

    private int getStateColor() {
        switch (state) {
            case STATE_WRONG:
                return 0xFFF44336;
            case STATE_CORRECT:
                return 0xFF4CAF50;
            case STATE_SCANNING:
                return 0xFF2196F3;
            default:
                return Color.GRAY;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = getStateColor();
        ringPaint.setColor(color);
        linePaint.setColor(color);
        // The ring is inset by its stroke width so the stroke is not clipped at the view's edges;
        // at density 3 that stroke is 9 px.
        float inset = ringPaint.getStrokeWidth();
        arcRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (state == STATE_SCANNING) {
            // 270° of arc leaves a 90° gap whose start follows sweepStart, which makes the ring
            // appear to turn.
            canvas.drawArc(arcRect, sweepStart, 270, false, ringPaint);
        } else {
            canvas.drawOval(arcRect, ringPaint);
        }
        // A few nested arcs stand for the ridges of a fingertip.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // max stays three stroke widths inside the ring; e.g. a 300 px view at density 3 gives 150
        // − 27 = 123 px and ridge radii of about 31, 62, 92 and 123 px.
        float max = Math.min(getWidth(), getHeight()) / 2f - inset * 3;
        for (int i = 1; i <= 4; i++) {
            float r = max * i / 4f;
            arcRect.set(cx - r, cy - r, cx + r, cy + r);
            // Angles run clockwise from three o'clock, so 200–340° is the upper part and 20–160°
            // the lower part of each circle, leaving 40° gaps at left and right.
            canvas.drawArc(arcRect, 200, 140, false, linePaint);
            canvas.drawArc(arcRect, 20, 140, false, linePaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopScan();
        // Both the animator and a pending callback are cleared so neither outlives the view.
        removeCallbacks(notifyState);
        super.onDetachedFromWindow();
    }

    public interface OnStateChangedListener {
        void onStateChanged(int state);
    }
}
