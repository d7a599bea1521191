/*
 * Reads a sample list shared with the caller on every draw and fits as many of the newest bars as
 * the width holds. The redraw loop exists only because onDraw posts the next animation frame while
 * plotting is set. As a result, pause and stopPlotting end the loop, and appended samples need no
 * other call to appear.
 */
package com.syrovik.androidsdk.widgets.soundgraph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the waveform of a recording as it grows: one bar a sample, the latest at the right, redrawn
 * every frame while plotting.
 */
public class GraphView extends View {
    private static final int MAX_AMPLITUDE = 32767;
    private static final int BAR_WIDTH_DP = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<WaveSample> samples = new ArrayList<>();
    private boolean plotting;

    public GraphView(Context context) {
        this(context, null);
    }

    public GraphView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(30, 136, 229));
    }

    public void setMasterList(@NonNull List<WaveSample> samples) {
        // Keeps the caller's list itself, not a copy, which is what lets samples appended later
        // appear.
        this.samples = samples;
    }

    public void startPlotting() {
        plotting = true;
        invalidate();
    }

    public void stopPlotting() {
        plotting = false;
        invalidate();
    }

    public void pause() {
        plotting = false;
    }

    public void resume() {
        startPlotting();
    }

    public void reset() {
        // The list given to setMasterList is dropped here, so samples later added to it are no
        // longer drawn.
        samples = new ArrayList<>();
        plotting = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = BAR_WIDTH_DP * getResources().getDisplayMetrics().density;
        // At density 2 a slot is 6 pixels, so a 600-pixel view holds 100 bars; with 250 samples,
        // first is 150 and samples 150 to 249 are drawn.
        int bars = (int) (getWidth() / barWidth);
        float middle = getHeight() / 2f;
        int first = Math.max(0, samples.size() - bars);
        for (int i = first; i < samples.size(); i++) {
            // The amplitude is scaled against 32767 and capped at 1, so at height 200 an amplitude
            // of 16384 reaches about 50 pixels on each side of the middle.
            float half = middle * Math.min(1f, samples.get(i).getAmplitude() / (float) MAX_AMPLITUDE);
            float left = (i - first) * barWidth;
            canvas.drawRect(left, middle - half, left + barWidth * 0.7f, middle + half, paint);
        }
        if (plotting) {
            postInvalidateOnAnimation();
        }
    }
}
