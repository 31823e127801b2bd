// STAND-IN: a small replacement for the circle-progress library's donut view, which no registry
// here serves. It draws a ring filled to the progress and the percent in its middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private float progress_;
    private final Paint ring_ = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text_ = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval_ = new RectF();

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring_.setStyle(Paint.Style.STROKE);
        text_.setColor(Color.WHITE);
        text_.setTextAlign(Paint.Align.CENTER);
    }

    /** Percent from 0 to 100; values outside are clamped. */
    public void setProgress(float progress) {
        progress_ = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public float getProgress() {
        return progress_;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        ring_.setStrokeWidth(stroke);
        oval_.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        ring_.setColor(Color.DKGRAY);
        canvas.drawArc(oval_, 0, 360, false, ring_);
        ring_.setColor(Color.rgb(0xFF, 0xA0, 0x00));
        canvas.drawArc(oval_, -90, progress_ * 3.6f, false, ring_);
        text_.setTextSize(size / 4f);
        canvas.drawText((int) progress_ + "%", size / 2, size / 2 - (text_.descent() + text_.ascent()) / 2, text_);
    }
}
