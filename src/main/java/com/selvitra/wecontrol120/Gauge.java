/*
 * Draws a round gauge as a ring of radial tick marks around the view center, with the current
 * value printed as text in the middle. Ticks from the start of the range up to value are drawn,
 * colored by which equal share of the ring they fall in; the rest are left out, so only the two
 * default-colored guide circles show there. The setters store a field and call invalidate, so
 * onDraw reads everything fresh on each frame. onSizeChanged sets radius from the view size and
 * replaces any radius given to setRadius.
 */
package com.selvitra.wecontrol120;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Gauge extends View {
    private int width;
    private int height;
    private int tickHeight = 10;
    private int tickWidth = 4;
    private int centerX, centerY;
    private String defaultColor = "#EEd2d2d2";
    /**
     * Color bands in ring order. Each parsed with Color.parseColor, so each must be a valid color
     * string.
     */
    private String colors[] = { "#4caf50", "#ffeb3b", "#ff9800", "#f44336"};
    /**
     * The inner edge of the tick band, in pixels from the center. Ticks reach out to radius +
     * tickHeight.
     */
    private int radius = 500;
    private int totalTicks = 360;

    float textSize = 100f;
    String textColor = "#EE000000";

    private int minValue = 0;
    private int maxValue = 1024;

    private float value = 800f;

    private String unitMeasure = "";

    public Gauge(Context context) {
        super(context);
    }
    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public Gauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * True when the tick's share of the range is past value. With 0..1024 over 360 ticks, each
     * tick is about 2.844; for value 800, tick 281 gives 799.3 and is drawn, and tick 282 gives
     * 802.1 and is skipped.
     */
    private boolean isPastValue(int tick){
        return ((float)(Math.abs(minValue - maxValue)) / (float)totalTicks) * (float)tick > value - minValue;
    }

    Matrix rotationMatrix = new Matrix();

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(defaultColor));
        paint.setStrokeWidth(tickWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.CENTER);

        // Center is taken from the current view size on every draw, not from the width and height
        // fields.
        centerX = getWidth()/2;
        centerY = getHeight()/2;
        // The two guide circles sit 5 pixels inside and outside the band from radius to radius +
        // tickHeight.
        canvas.drawCircle(centerX, centerY, radius -5, paint);
        canvas.drawCircle(centerX, centerY, radius+tickHeight+5, paint);

        // The unrotated tick points straight down from the center. Canvas rotation then carries
        // later ticks clockwise.
        int start = centerY + radius;
        int end = start + tickHeight;

        // Integer division, so totalTicks must be nonzero. 360 ticks give 1 degree each, while 100
        // ticks give 3 degrees and cover only 300 degrees.
        int increase = 360 / totalTicks;
        // With 360 ticks and 4 colors each band is 90 ticks, so tick 135 gets index 1. Since tick
        // < totalTicks, the index stays below colors.length.
        float colorFrame = (float)totalTicks / colors.length;

        for(int tick = 0; tick < totalTicks; tick++){
            int rotation = increase * tick;
            // Each tick's rotation is undone by restore, so rotations do not pile up.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.rotate(rotation, centerX, centerY);
            rotationMatrix.setRotate(-rotation, centerX, centerY);
            if (!isPastValue(tick)){
                int color = (int) (tick / colorFrame);
                paint.setColor(Color.parseColor(colors[color]));
                canvas.drawLine(centerX, start, centerX, end, paint);
            }
            canvas.restore();
        }

        paint.setTextSize(textSize);
        paint.setColor(Color.parseColor(textColor));
        paint.setStyle(Paint.Style.FILL);

        int x = centerX;
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down
        // until the text is vertically centered on centerY.
        int y = (int) (centerY - ((paint.descent() + paint.ascent()) / 2)) ;

        // The float prints in Java form, so 800 shows as "800.0". The unit is added with a space
        // only when it is non-empty.
        String text = value + (unitMeasure.length() > 0 ? " " + unitMeasure : "");

        canvas.drawText(text, x, y, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;

        int padding = 10;

        // With a 400x600 view and tickHeight 10: 200 - 10 - 10 = 180. The outer circle then lands
        // at 195, inside the 200-pixel half width.
        radius = (Math.min(width/2, height/2) - tickHeight) - padding;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setColors(String[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setDefaultColor(String defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        invalidate();
    }

    public void setRadius(int radius) {
        // Stores the inner edge, so the outer edge of the ticks ends at the value passed in. A
        // later size change overwrites it.
        this.radius = radius - tickHeight;
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public void setTickHeight(int tickHeight) {
        // radius is not recomputed here; it is only refit to the view on the next onSizeChanged.
        this.tickHeight = tickHeight;
        invalidate();
    }

    public void setTickWidth(int tickWidth) {
        this.tickWidth = tickWidth;
        invalidate();
    }

    public void setTotalTicks(int totalTicks) {
        this.totalTicks = totalTicks;
        invalidate();
    }

    public void setUnitMeasure(String unitMeasure) {
        this.unitMeasure = unitMeasure == null ? "" : unitMeasure;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
        invalidate();
    }
}
