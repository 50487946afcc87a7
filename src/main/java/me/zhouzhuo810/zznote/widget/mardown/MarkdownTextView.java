/*
 * Draws dashed horizontal page-break lines over a TextView's content when a stored preference
 * turns them on. The constructor reads that preference into drawPageLine, and onDrawForeground
 * draws one dashed line for each full page height. The dashed paint is built lazily, and its color
 * follows the nightMode flag set by setNightMode.
 */
package me.zhouzhuo810.zznote.widget.mardown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.qmuiteam.qmui.R;

import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;

public class MarkdownTextView extends AppCompatTextView {

    /**
     * 是否绘制分页虚线
     */
    private boolean drawPageLine = false;
    private Paint dashLinePaint;
    private boolean nightMode;

    public MarkdownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadPreferences();

    }

    /**
     * Re-reads the page-line preference; the new value takes effect on the next draw.
     */
    public void loadPreferences() {
        drawPageLine = PreferenceUtils.getBoolean2("sp_key_of_draw_page_line", false);
    }

    /**
     * Builds the 2px dashed stroke paint once and then reuses it. The color is set on every call,
     * so a changed nightMode shows up on the next draw.
     */
    public Paint getDashLinePatin(){
        if (dashLinePaint == null) {
            dashLinePaint = new Paint();
            dashLinePaint.setStyle(Paint.Style.STROKE);
            dashLinePaint.setStrokeWidth(2);
            dashLinePaint.setAntiAlias(true);
            PathEffect effects = new DashPathEffect(new float[]{8, 8}, 0);
            dashLinePaint.setPathEffect(effects);
        }
        if (nightMode) {
            dashLinePaint.setColor(ResourceUtils.getResourceInt(R.color.qmui_config_color_50_white));
        } else {
            dashLinePaint.setColor(ResourceUtils.getResourceInt(R.color.qmui_config_color_50_pure_black));
        }
        return dashLinePaint;
    }

    /**
     * 给笔记加分页虚线
     *
     * @param canvas canvas
     */
    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        if (!drawPageLine) {
            return;
        }
        int width = this.getWidth();
        int height = this.getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        // Page height is the width scaled by a fixed factor and rounded. For example, width 1080
        // gives 1527, so a height of 4000 yields 2 lines at y=1527 and y=3054, and a view shorter
        // than one page gets none.
        int rows = (int) (width * 1.4142857f + 0.5f);
        int lines = height / rows;
        if (lines < 1) {
            return;
        }
        for (int i = 0; i < lines; i++) {
            canvas.drawLine(0f, rows * (i + 1), width, rows * (i + 1), getDashLinePatin());
        }
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }
}
