/*
 * Draws a hearing-test result chart on top of the base table view. The chart has tinted decibel
 * bands, one text label for each pair of bands, an optional expand icon at the bottom-right corner
 * of the plot and an optional zoom icon in the centre. Callers pass each ear's levels to
 * setLevels, which reorders them and rebuilds that ear's path. onDraw then copies the cached graph
 * bitmap and draws only the current ear over it.
 */
package com.rennenia.dallalin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import com.eHealthTools.dallalin.R;
import hearing.test.DallaLinController;

public class ResultTableView extends TestTableView {

    /**
     * Loaded from resources; each entry labels two adjacent bands in drawGrid.
     */
    private String[] descriptions;
    private Bitmap expandBitmap;
    private boolean drawExpand;
    private boolean drawZoom;
    private RectF expandRect;
    /**
     * One fill colour per band, pale green through pale red; yTicks can have at most eleven
     * entries, or drawGrid indexes past this array.
     */
    private final int[] barColors = {0xffc0ffc0, 0xffc0ffc0, 0xffdfffc0, 0xffdfffc0, 0xffffffc0, 0xffffffc0,
            0xffffdfc0, 0xffffdfc0, 0xffffc0c0, 0xffffc0c0};

    public ResultTableView(Context context, AttributeSet set) {
        super(context, set);
        loadResources();
    }

    private void loadResources() {
        gesturesEnabled = false;
        descriptions = getContext().getResources().getStringArray(R.array.decibels_description);
        expandBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.expand);

    }

    @Override
    protected void drawGrid(Canvas canvas) {
        // Clears the frequency highlight so the static result grid shows none.
        currentFreqIndex = -1;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // Band x spans yTicks[x] to yTicks[x + 1], so n ticks give n - 1 bands.
        for (int x = 0; x < yTicks.length - 1; x++) {
            RectF rectF = new RectF(plotLeft, yTicks[x], plotRight, yTicks[x + 1]);
            paint.setColor(barColors[x]);
            canvas.drawRect(rectF, paint);
        }


        //draw expand ic
        expandRect = new RectF(plotRight - cellSize + 15, plotBottom - cellSize + 15, plotRight + 15, plotBottom + 15);
        if (drawExpand) {
            if (expandBitmap != null) {
                canvas.drawBitmap(expandBitmap, null, expandRect, textPaint);
            }
        }
        super.drawGrid(canvas);
        float dX = centerX;
        float dY = textSize * 1.2f;
        textPaint = new Paint(axisPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(gridTextColor);
        textPaint.setTextSize(textSize);
        for (int i = 0; i < descriptions.length; i++) {
            // Labels go on every second tick (0, 2, 4…), dropped by 1.2 text heights, so
            // description i sits inside bands 2i and 2i + 1.
            canvas.drawText(descriptions[i], dX, yTicks[i * 2] + dY, textPaint);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing can be drawn until the grid bitmap and paints exist.
        if (graphBitmap == null || axisPaint == null) {
            return;
        }

        canvas.drawBitmap(graphBitmap, offsetX, offsetY, axisPaint);
        if (currentEar == DallaLinController.Ear.LEFT) {
            drawLeftEar(canvas);
        } else {
            drawRightEar(canvas);
        }

        if (drawZoom) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_zoom_in);
            // Icon size is set in inches from the screen dpi, so it looks the same size on any
            // display.
            int w = (int) (getContext().getResources().getDisplayMetrics().xdpi * 0.29);
            int h = (int) (getContext().getResources().getDisplayMetrics().ydpi * 0.313);
            int x = (canvas.getWidth() / 2) - (w / 2) - (int) (getContext().getResources().getDisplayMetrics().density * 2.5);
            int y = (canvas.getHeight() / 2) - h / 2;
            // The bounds start at the centred origin but stretch to 1.5 times w and h.
            drawable.setBounds(x, y, x + w + w / 2, y + h + h / 2);
            drawable.draw(canvas);
        }
    }

    public void setDrawExpand(boolean drawExpand) {
        this.drawExpand = drawExpand;
        // Turning expand on or off also turns the zoom overlay on.
        drawZoom = true;
        updateBitmap();

    }

    public void setDrawZoom(boolean drawZoom) {
        this.drawZoom = drawZoom;
    }

    public void setLevels(DallaLinController.Ear ear, float[] levels) {
        currentEar = ear;
        if (ear.equals(DallaLinController.Ear.LEFT)) {
            // The first three inputs are reversed and the rest keep their slot; for example,
            // [a,b,c,d] is stored as [c,b,a,d]. The loop runs over the stored array's length, so
            // levels must be at least that long.
            for (int x = 0; x < leftLevels.length; x++) {
                int index = 2;
                if (x > 2) {
                    index = x;
                } else {
                    index -= x;
                }
                leftLevels[index] = levels[x];
            }

            updateLeftPath();
        } else {
            for (int x = 0; x < rightLevels.length; x++) {
                int index = 2;
                if (x > 2) {
                    index = x;
                } else {
                    index -= x;
                }
                rightLevels[index] = levels[x];
            }
            updateRightPath();
        }
        // Asks for a redraw and can be called from a non-UI thread.
        postInvalidate();
    }
}
