// Stand-in for emredavarci's CircleProgressBar (not served by any registry here): a view that draws a ring, the
// arc for progress out of 100 in the progress colour, and a text in the middle.
package com.emredavarci.circleprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    private static final float MAX_VALUE = 100f;

    private float progress;
    private int progressColor = Color.rgb(0, 150, 136);
    private int ringBackgroundColor = Color.LTGRAY;
    private int textColor = Color.DKGRAY;
    private String text = "";

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Progress out of 100; values outside 0..100 are clamped. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(MAX_VALUE, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
        invalidate();
    }

    /** Colour of the ring behind the progress arc (the view's rectangle is not filled). */
    @Override
    public void setBackgroundColor(int color) {
        this.ringBackgroundColor = color;
        invalidate();
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0) return;
        float stroke = size * 0.1f;
        float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f;
        float r = (size - stroke) / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);

        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(ringBackgroundColor);
        canvas.drawOval(oval, ringPaint);
        ringPaint.setColor(progressColor);
        canvas.drawArc(oval, -90f, 360f * progress / MAX_VALUE, false, ringPaint);

        textPaint.setColor(textColor);
        textPaint.setTextSize(size * 0.3f);
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }
}
