/*
 * Draws a two-ear hearing chart and lets a vertical drag set the level of the point nearest the
 * touch. Levels run from 0 to 100 downward, across seven test frequency columns. onSizeChanged
 * fixes the layout and renders the static grid once into graphBitmap. onDraw then draws that
 * bitmap at (offsetX, offsetY) and paints each ear's polyline and symbols over it, the current ear
 * last. Levels live in leftLevels and rightLevels, indexed by column, with -1 meaning untested;
 * callers and the listener use a frequency index in which 0 and 2 are swapped relative to the
 * column. TouchController edits the current point through currentX/currentY and reports changes
 * through TestViewListener.
 */
package com.rennenia.dallalin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.eHealthTools.dallalin.R;
import theme.ThemeAttrs;
import hearing.test.DallaLinController;
import hearing.test.DallaLinController.Ear;

public class TestTableView extends View {

    protected float plotLeft;
    protected float plotRight;
    /**
     * plotTop0 is the level-0 row, one cell below plotTop, and plotHeight spans from it down to
     * plotBottom, which is ten cells, so levelToY maps 0..100 onto that range.
     */
    protected float plotTop0;
    protected float plotTop;
    protected float plotBottom;
    protected float cellSize;
    protected boolean gesturesEnabled = true;
    /**
     * Holds the grid, labels and demo text rendered by updateBitmap; it stays null until the first
     * non-empty onSizeChanged, and onDraw draws nothing while it is null.
     */
    protected Bitmap graphBitmap;
    protected Paint axisPaint;
    protected Paint textPaint;
    protected Paint strokePaint;
    /**
     * Copy of axisPaint made in initPaints, before drawGrid changes axisPaint's width and color,
     * so untested points keep its one-pixel stroke and bounds color.
     */
    protected Paint dimPaint;
    /**
     * Refers to either dimPaint or strokePaint; setting its stroke width while it refers to
     * strokePaint changes the shared strokePaint too.
     */
    protected Paint currentPaint;
    public int gridTextColor = 0xff777777;
    protected float bitmapWidth;
    protected float bitmapHeight;
    /**
     * Where the bitmap sits inside the view. freqX and levelToY add these so markers and touches
     * use view coordinates, while the tick arrays stay in bitmap coordinates.
     */
    protected float offsetX;
    protected float offsetY;
    protected float normalStroke = 5;
    protected float boldStroke = 9;
    protected float textSize;
    protected float centerX;
    protected float centerY;
    protected float plotHeight;
    /**
     * Filled by onSizeChanged in bitmap coordinates: eleven level lines, seven main frequency
     * columns, and four columns half a step apart starting between the fourth and fifth main
     * columns.
     */
    protected float[] yTicks = new float[11];
    protected float[] xTicks = new float[7];
    protected float[] xTicks2 = new float[4];
    protected String[] yLabels = {"0", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100"};
    protected String[] xLabels = {"125", "250", "500", "1000", "2000", "4000", "8000"};
    protected String[] xLabels2 = {"1500", "3000", "6000", "10000"};
    /**
     * View x of each test column. Indices 0 to 4 sit on main columns two to six, 5 sits on the
     * third intermediate column and 6 on the last main column.
     */
    protected float[] freqX = new float[7];
    protected Path leftPath;
    protected Path rightPath;
    /**
     * View position of the current ear's marker at the current column; during a drag currentY
     * follows the finger, and buildPath uses it instead of the stored level.
     */
    protected float currentX;
    protected float currentY;
    protected Ear currentEar = Ear.RIGHT;
    /**
     * Column index into freqX and the level arrays, not the controller's frequency index.
     */
    protected int currentFreqIndex = 2;
    /**
     * -1 marks an untested column, which levelToY draws on the level-40 line.
     */
    protected float[] leftLevels = {-1, -1, -1, -1, -1, -1, -1};
    protected float[] rightLevels = {-1, -1, -1, -1, -1, -1, -1};
    protected boolean demonstrationMode;
    private String demoText;
    protected TouchController touchController;
    private String labelText = "";

    private int frameColor = 0xffe0e0e0;
    private int labelColor = 0xff616161;
    protected float density = getContext().getResources().getDisplayMetrics().density;

    private int rightEarColor = 0xffea5351;
    private int leftEarColor = 0xff415aa6;
    /**
     * Converts a column index to the controller's index by swapping 0 and 2 (1 and 3 to 6 pass
     * through), then asks DallaLinController for the highest level allowed there. For example,
     * column 0 queries index 2. The swap is its own inverse, so applying it twice returns the
     * original index.
     */
    private int maxLevelFor(int freqIndex) {
        if (freqIndex <= 2) {
            freqIndex = 2 - freqIndex;
        }
        return DallaLinController.getMaxLevel(freqIndex);
    }

    public interface TestViewListener {
        public void onLevelSelected(int level);

        public void onEarFrequencySelected(Ear ear, int freqIndex);
    }

    protected TestViewListener testViewListener = null;

    /**
     * Turns a press into a choice of ear and column, and a vertical drag into a snapped level.
     * After ACTION_DOWN picks the nearest point, move events more than 200 ms after the press
     * shift the marker by the finger's total raw vertical travel. The marker is clamped between
     * level 0 and the column's maximum, and applyLevel stores and reports each new 5 dB step.
     */
    protected class TouchController implements OnTouchListener {

        private static final int MODE_ALLOW_SWIPE = 0;
        private static final int MODE_SWIPE = 1;
        private static final int MODE_DRAG = 2;

        float startX = 0;
        float startY = 0;
        float dragX;
        float dragY;
        float downRawX = 0;
        float downRawY = 0;
        private float deltaX;
        private float deltaY;
        long downTime = 0;
        private int touchMode;
        /**
         * Clamp range for drag positions in view coordinates. minY is the level-0 row, and maxY is
         * reset on each press to the row of the selected column's maximum level.
         */
        private float minY;
        private float maxY;
        private float minX;
        private float maxX;

        /**
         * Snaps a y position in view coordinates (offsetY included, as levelToY gives it) to 5 dB
         * steps, 20 steps over plotHeight. For example, with plotHeight 400 and a point 130 px below
         * plotTop0, 130*20/400 = 6.5 rounds to 7, giving 35.
         */
        private int valueToLevel(float valueY) {
            return Math.round((valueY - offsetY - plotTop0) * 20 / plotHeight) * 5;
        }

        /**
         * Checks all fourteen points, right ear before left in each column, and keeps only
         * strictly closer ones, so the earlier point wins a tie. Two untested points in one column
         * coincide, so the right ear is chosen for them.
         */
        private void selectNearestPoint(MotionEvent event) {
            Ear earResult = currentEar;
            // find nearest point distance and set which ear and frequency it is (id)
            float smallest = Float.MAX_VALUE;
            float distance;
            int id = 0;
            for (int i = 0; i < freqX.length; i++) {
                distance = distanceToPoint(i, Ear.RIGHT, event);
                if (distance < smallest) {
                    smallest = distance;
                    id = i;
                    earResult = Ear.RIGHT;
                }
                distance = distanceToPoint(i, Ear.LEFT, event);
                if (distance < smallest) {
                    smallest = distance;
                    id = i;
                    earResult = Ear.LEFT;
                }
            }

            // Swaps the column to the controller index for the listener; setCurrFreqId swaps it
            // back, so currentFreqIndex ends as the column itself. setCurrEar and setCurrFreqId
            // also move the marker to the stored level.
            if (id <= 2) {
                id = 2 - id;
            }

            setCurrEar(earResult);
            setCurrFreqId(id);
            if (testViewListener != null) {
                testViewListener.onEarFrequencySelected(earResult, id);
            }
        }

        /**
         * Snaps currentY to a level, clamps it to 0 up to the column maximum, and stores it only
         * when it differs, so the listener hears each step once. Example: with plotHeight 400 and
         * a maximum of 75, a point 420 px below plotTop0 gives 420*20/400 = 21, so 105, which is
         * clamped to 75.
         */
        private void applyLevel() {
            int level = valueToLevel(currentY);
            if (level < 0) {
                level = 0;
            } else if (level > maxLevelFor(currentFreqIndex)) {
                level = maxLevelFor(currentFreqIndex);
            }

            // The path is rebuilt from currentY, not the snapped level, so the line follows the
            // finger while the stored value moves in 5 dB steps.
            if (currentEar.equals(Ear.LEFT)) {
                updateLeftPath();
                if (leftLevels[currentFreqIndex] != level) {
                    leftLevels[currentFreqIndex] = level;
                    testViewListener.onLevelSelected(level);
                }
            } else {
                updateRightPath();
                if (rightLevels[currentFreqIndex] != level) {
                    rightLevels[currentFreqIndex] = level;
                    testViewListener.onLevelSelected(level);
                }
            }
            postInvalidate();
        }

        /**
         * Needs freqX and the level geometry from onSizeChanged. The maxY set here is only a
         * general bound that each ACTION_DOWN replaces with the selected column's maximum.
         */
        void updateLimits() {
            minX = freqX[0];
            maxX = freqX[6];
            minY = levelToY(0);
            maxY = levelToY(75);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchMode = MODE_ALLOW_SWIPE;
                    downTime = System.currentTimeMillis();

                    selectNearestPoint(event);

                    // Limits the drag to the selected column's maximum. startY is the stored
                    // point's row, or the level-40 row when the point is untested, so a drag
                    // starts from where the point is drawn.
                    maxY = levelToY(maxLevelFor(currentFreqIndex));
                    startX = freqX[currentFreqIndex];
                    startY = levelToY(currentEar.equals(Ear.LEFT) ? leftLevels[currentFreqIndex] : rightLevels[currentFreqIndex]);
                    // Later move deltas are measured against these raw screen coordinates of the
                    // press, not against the previous move.
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();

                    return true;

                case MotionEvent.ACTION_UP:
                    touchMode = MODE_ALLOW_SWIPE;
                    downTime = 0;

                    // Pulls the marker back onto the last stored, snapped level, so it ends on a
                    // grid step instead of at the finger. An untested point that was only tapped
                    // stays untested.
                    float storedLevel = currentEar.equals(Ear.LEFT) ? leftLevels[currentFreqIndex] : rightLevels[currentFreqIndex];
                    currentY = levelToY(storedLevel);
                    if (storedLevel != -1) {
                        applyLevel();
                    }

                    return true;

                case MotionEvent.ACTION_MOVE:
                    long moveTime = System.currentTimeMillis();
                    // wait 200ms
                    if (moveTime - downTime > 200) {
                        deltaX = event.getRawX() - downRawX;
                        deltaY = event.getRawY() - downRawY;

                        // if we are valid for a swipe update the touch mode
                        if (touchMode == MODE_ALLOW_SWIPE) {
                            touchMode = MODE_SWIPE;
                        }

                        if (touchMode == MODE_DRAG) {
                            dragX = startX + deltaX;
                            if ((dragX < minX)) {
                                dragX = minX;
                            } else if (dragX > maxX) {
                                dragX = maxX;
                            }
                            currentX = dragX;
                        } else {
                            // Press row plus total finger travel, clamped; for example, startY
                            // 300, travel +50 and maxY 320 give 320.
                            dragY = startY + deltaY;
                            if ((dragY < minY)) {
                                dragY = minY;
                            } else if (dragY > maxY) {
                                dragY = maxY;
                            }
                            currentY = dragY;
                            applyLevel();
                        }
                    }

                    return true;
                // Other actions, such as a cancel, are left unconsumed.
                default:
                    return false;
            }
        }
    }

    /**
     * initPaints must run first because it creates touchController and the paints. readAttributes
     * then sets labelText and labelColor.
     */
    public TestTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        readAttributes(context, attrs);
    }

    /**
     * Draws into the grid bitmap just below the plot's right end at 80% text size. It then puts
     * back the CENTER alignment and full size, since textPaint is shared with the grid labels.
     */
    private void drawDemoLabel(Canvas canvas) {
        if (demonstrationMode) {
            textPaint.setTextSize(textSize * 0.8f);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(demoText, plotRight, plotBottom + textSize * 0.8f, textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(textSize);
        }
    }

    /**
     * Links one point per column in order. For the active ear the current column uses currentY, so
     * the line tracks a drag before the level is stored. Untested values go through levelToY and
     * land on the level-40 line.
     */
    protected Path buildPath(float[] PointsX, float[] PointsY, boolean isActive) {

        Path result = new Path();
        if (isActive && currentFreqIndex == 0) {
            result.moveTo(PointsX[0], currentY);
        } else {
            result.moveTo(PointsX[0], levelToY(PointsY[0]));
        }
        for (int i = 1; i < PointsX.length; i++) {
            if (isActive && currentFreqIndex == i) {
                result.lineTo(PointsX[i], currentY);
            } else {
                result.lineTo(PointsX[i], levelToY(PointsY[i]));
            }
        }
        return result;
    }


    /**
     * Euclidean distance between the touch and a drawn point. Both are relative to the view: getX
     * is view-local, and freqX and levelToY already include the bitmap offset.
     */
    protected float distanceToPoint(int id, Ear ear, MotionEvent event) {
        float pointX = freqX[id];
        float pointY = levelToY(ear.equals(Ear.LEFT) ? leftLevels[id] : rightLevels[id]);
        float eventX = event.getX();
        float eventY = event.getY();
        float distance = (float) Math.sqrt(
                Math.pow(eventX - pointX, 2)
                        + Math.pow(eventY - pointY, 2));
        return distance;
    }

    /**
     * Skips the current point when it is tested, because onDraw draws it afterwards at
     * currentX/currentY; an untested current point is still drawn dim here. The arrow variant
     * appears only for levels above 65 that also exceed the column's maximum.
     */
    protected void drawLeftEar(Canvas canvas) {
        // Draw left ear and left ear symbols
        strokePaint.setColor(leftEarColor);
        // strokePaint is shared by both ears, so its color and width are set again before each
        // ear's path.
        strokePaint.setStrokeWidth(boldStroke);
        canvas.drawPath(leftPath, strokePaint);
        for (int i = 0; i < freqX.length; i++) {
            if (leftLevels[i] != -1 && currentEar.equals(Ear.LEFT) && currentFreqIndex == i) {
                continue;
            }
            if (leftLevels[i] == -1) {
                currentPaint = dimPaint;
            } else {
                currentPaint = strokePaint;
                currentPaint.setStrokeWidth(normalStroke);
            }
            boolean isMaximum = leftLevels[i] > 65
                    && leftLevels[i] > maxLevelFor(i);
            drawLeftSymbol(canvas, freqX[i], levelToY(leftLevels[i]), cellSize, isMaximum, currentPaint);
        }
    }

    /**
     * Draws an X whose side is cellSize, centered on the point. With isMaximum it adds a line from
     * the center to one cell down and right, with two cellSize/3 strokes forming an arrowhead at
     * its end.
     */
    protected void drawLeftSymbol(Canvas cv, float xCenter, float yCenter, float cellSize,
                                  boolean isMaximum, Paint paint) {
        float d = cellSize / 2;
        if (isMaximum) {
            float e = cellSize / 3;
            cv.drawLine(xCenter, yCenter, xCenter + cellSize, yCenter + cellSize, paint);
            cv.drawLine(xCenter + cellSize, yCenter + cellSize - e, xCenter + cellSize, yCenter + cellSize, paint);
            cv.drawLine(xCenter + cellSize - e, yCenter + cellSize, xCenter + cellSize, yCenter + cellSize, paint);
        }
        cv.drawLine(xCenter - d, yCenter - d, xCenter + d, yCenter + d, paint);
        cv.drawLine(xCenter - d, yCenter + d, xCenter + d, yCenter - d, paint);
    }

    protected void drawRightEar(Canvas canvas) {
        strokePaint.setColor(rightEarColor);
        strokePaint.setStrokeWidth(boldStroke);
        canvas.drawPath(rightPath, strokePaint);
        for (int i = 0; i < freqX.length; i++) {
            if (rightLevels[i] != -1 && currentEar.equals(Ear.RIGHT) && currentFreqIndex == i) {
                continue;
            }
            if (rightLevels[i] == -1) {
                currentPaint = dimPaint;
            } else {
                currentPaint = strokePaint;
                currentPaint.setStrokeWidth(normalStroke);
            }
            boolean isMaximum = rightLevels[i] > 65
                    && rightLevels[i] > maxLevelFor(i);
            drawRightSymbol(canvas, freqX[i], levelToY(rightLevels[i]), cellSize, isMaximum, currentPaint);
        }
    }

    /**
     * Draws a circle of diameter cellSize. Its maximum arrow mirrors the left one, running from
     * the center to one cell down and left, with the arrowhead at that end.
     */
    protected void drawRightSymbol(Canvas cv, float xCenter, float yCenter, float cellSize,
                                   boolean isMaximum, Paint paint) {

        if (isMaximum) {
            cv.drawLine(xCenter - cellSize, yCenter + cellSize, xCenter, yCenter, paint);
            cv.drawLine(xCenter - cellSize,
                    yCenter + cellSize - cellSize / 3,
                    xCenter - cellSize,
                    yCenter + cellSize,
                    paint);
            cv.drawLine(xCenter - cellSize,
                    yCenter + cellSize,
                    xCenter - cellSize + cellSize / 3,
                    yCenter + cellSize,
                    paint);
        }
        cv.drawCircle(xCenter, yCenter, cellSize / 2, paint);
    }

    /**
     * touchController is created here, before any onSizeChanged, because onSizeChanged calls its
     * updateLimits. The 18 sp textSize is only a starting value; onSizeChanged replaces it with
     * bitmapHeight / 19 on textPaint.
     */
    protected void initPaints() {
        touchController = new TouchController();
        demoText = getContext().getResources().getString(R.string.demo_test);
        normalStroke = getContext().getResources().getDimensionPixelSize(R.dimen.table_normal_stroke);
        boldStroke = getContext().getResources().getDimensionPixelSize(R.dimen.table_bold_stroke);
        textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                18,
                getResources().getDisplayMetrics());

        axisPaint = new Paint();
        axisPaint.setStrokeWidth(1);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setTextAlign(Paint.Align.CENTER);
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(getResources().getColor(R.color.GraphBounds));
        axisPaint.setTextSize(textSize);
        // Starts as a copy of axisPaint for alignment, anti-aliasing and size, then is switched to
        // FILL so text is drawn solid.
        textPaint = new Paint(axisPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(gridTextColor);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2);
        strokePaint.setStyle(Paint.Style.STROKE);
        dimPaint = new Paint(axisPaint);
    }

    /**
     * Index 0 of ThemeAttrs.attrs is the label text and index 1 its color. Each prefers a resource
     * reference and falls back to the literal value, and a missing text becomes empty. The
     * TypedArray is recycled in finally even if a lookup throws.
     */
    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, ThemeAttrs.attrs, 0, 0);
        try {
            int labelId = array.getResourceId(0, 0);
            labelText = labelId != 0 ? context.getResources().getString(labelId) : array.getString(0);
            if (labelText == null) {
                labelText = "";
            }

            int colorId = array.getResourceId(1, 0);
            labelColor = colorId != 0 ? context.getResources().getColor(colorId) : array.getColor(1, 0x616161);
        } finally {
            array.recycle();
        }
    }

    /**
     * Does nothing until onSizeChanged has set a positive bitmapWidth, so calls made before
     * layout, such as from setIsDemonstrationTest, show only after the next size change. Each call
     * builds a new bitmap that replaces the old one.
     */
    public void updateBitmap() {
        if (bitmapWidth <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap((int) bitmapWidth, (int) bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bitmap);
        drawGrid(cv);
        drawDemoLabel(cv);
        graphBitmap = bitmap;
        postInvalidate();
    }

    /**
     * Draws in bitmap coordinates: a rounded frame from the level-0 row to plotBottom, eleven
     * level lines with right-aligned labels, and seven main plus four intermediate frequency lines
     * with labels tilted 45 degrees above the plot. It also draws both axis titles.
     */
    protected void drawGrid(Canvas cv) {
        int oldColor = textPaint.getColor();

        textPaint.setColor(labelColor);

        RectF rectf = new RectF(plotLeft, plotTop + cellSize, plotRight, plotBottom);
        axisPaint.setStrokeWidth(boldStroke);
        axisPaint.setColor(frameColor);
        cv.drawRoundRect(rectf, 2, 2, axisPaint);
        axisPaint.setStrokeWidth(normalStroke);
        textPaint.setColor(oldColor);
        // Draw level grid lines and labels
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < yLabels.length; i++) {
            // Labels end 2.5 text sizes from the left, inside plotLeft's 3-text-size margin. The
            // quarter-text-size shift lowers each baseline so the label sits beside its line.
            cv.drawText(yLabels[i], textSize * 2.5f, yTicks[i] + textSize / 4, textPaint);
            cv.drawLine(plotLeft, yTicks[i], plotRight, yTicks[i], axisPaint);
        }

        // Draw frequency grid lines and labels
        textPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < xLabels.length; i++) {
            cv.save();
            // Each label is rotated about its own anchor, which lies 1.5% of the view width plus i
            // pixels right of the column, at 1.2 times plotTop.
            cv.rotate(-45f, xTicks[i] + getWidth() * 0.015f + i, plotTop * 1.2f);
            cv.drawText(xLabels[i], xTicks[i] + getWidth() * 0.015f + i, plotTop * 1.2f, textPaint);
            cv.restore();
            cv.drawLine(xTicks[i], plotTop + cellSize, xTicks[i], plotBottom, axisPaint);

        }
        cv.save();
        cv.rotate(-45f, plotRight + 10 * density, plotTop - textSize * 0.1f + 1.25f * density);
        cv.drawText("f[Hz]", plotRight + 10 * density, plotTop - textSize * 0.1f + 1.25f * density, textPaint);
        cv.restore();
        // Draw intermediate frequency grid lines and labels
        for (int i = 0; i < xLabels2.length; i++) {
            cv.save();
            cv.rotate(-45f, xTicks2[i] + getWidth() * 0.015f + i, plotTop * 1.2f);
            cv.drawText(xLabels2[i], xTicks2[i] + getWidth() * 0.015f + i, plotTop * 1.2f, textPaint);
            cv.restore();
            cv.drawLine(xTicks2[i], plotTop + cellSize, xTicks2[i], plotBottom, axisPaint);

        }
        // Level axis legend
        cv.save();
        // Rotating -90 degrees about (0, bitmapHeight) moves the anchor (centerY, bitmapHeight +
        // textSize) to (textSize, bitmapHeight / 2), so the title runs upward along the left edge
        // at mid height.
        cv.rotate(-90, 0, bitmapHeight);
        cv.drawText("/[dBHL]", centerY, bitmapHeight + textSize, textPaint);
        cv.restore();
    }

    /**
     * Sets every point of both ears to -1, moving it onto the level-40 line; the current ear and
     * column stay as they were.
     */
    public void reset() {
        leftLevels = new float[]{-1, -1, -1, -1, -1, -1, -1};
        rightLevels = new float[]{-1, -1, -1, -1, -1, -1, -1};
        updateCurrent();
        postInvalidate();
    }

    /**
     * freq is the controller index and is swapped to a column here, so freq 0 writes column 2. The
     * ear becomes current and the marker jumps to the stored level; the listener is not called.
     */
    public void setLevel(Ear ear, int freq, float level) {
        currentEar = ear;
        currentFreqIndex = (freq <= 2) ? 2 - freq : freq;
        if (ear.equals(Ear.LEFT)) {
            leftLevels[currentFreqIndex] = level;
        } else {
            rightLevels[currentFreqIndex] = level;
        }
        updateCurrent();
    }

    /**
     * Draws the non-current ear first so the current ear's line and symbols lie on top. The
     * current point is then drawn bold at currentX/currentY, which may lie between grid steps
     * during a drag.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // nothing to do
        if (graphBitmap == null || axisPaint == null) {
            return;
        }

        // draw the grid bitmap
        canvas.drawBitmap(graphBitmap, offsetX, offsetY, axisPaint);

        if (currentEar == Ear.LEFT) {
            drawRightEar(canvas);
            drawLeftEar(canvas);

            currentPaint = strokePaint;
            currentPaint.setColor(leftEarColor);
            currentPaint.setStrokeWidth(boldStroke);
            // this will be left ear
            boolean isMaximum = leftLevels[currentFreqIndex] > 65
                    && leftLevels[currentFreqIndex] > maxLevelFor(currentFreqIndex);

            drawLeftSymbol(canvas, currentX, currentY, cellSize, isMaximum, currentPaint);
        } else {
            drawLeftEar(canvas);
            drawRightEar(canvas);

            currentPaint = strokePaint;
            currentPaint.setColor(rightEarColor);
            currentPaint.setStrokeWidth(boldStroke);
            // this will be right ear
            boolean isMaximum = rightLevels[currentFreqIndex] > 65
                    && rightLevels[currentFreqIndex] > maxLevelFor(currentFreqIndex);
            drawRightSymbol(canvas, currentX, currentY, cellSize, isMaximum, currentPaint);
        }
    }

    /**
     * Fits a bitmap of aspect about 1.814:1 inside the view and centers it. Example: an 800 x 600
     * view keeps width 800, because 600*1.814 is larger. That gives height 800*0.551 = 440.8,
     * offsetX 0, offsetY 79.6 and textSize 440.8/19, about 23.2.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // do nothing if the size is not yet known
        if (h <= 0 || w <= 0) return;

        // bitmap rect
        bitmapWidth = w;
        bitmapHeight = h;
        if (bitmapWidth > (bitmapHeight * 1.814f)) {
            bitmapWidth = (bitmapHeight * 1.814f);
        }

        bitmapHeight = (bitmapWidth * 0.551f);

        offsetX = (w - bitmapWidth) / 2;
        offsetY = (h - bitmapHeight) / 2;
        textSize = bitmapHeight / 19;
        textPaint.setTextSize(textSize);

        centerX = bitmapWidth / 2;
        centerY = bitmapHeight / 2;
        plotLeft = textSize * 3;
        plotTop = textSize + 10;
        plotRight = bitmapWidth - textSize - 27;
        plotBottom = bitmapHeight - textSize;
        // Eleven cells fill the height from plotTop to plotBottom. The first is the band above the
        // level-0 row, which leaves ten cells for levels 0 to 100, ten per cell.
        cellSize = (plotBottom - plotTop) / 11;
        // plot spatial vertical grid
        float xAxisWidth = plotRight - plotLeft - cellSize;
        // Seven equal steps after a one-cell margin; since the main columns start one cell right
        // of plotLeft, the last one lies a step short of plotRight.
        float xTickSize = xAxisWidth / 7;
        plotTop0 = plotTop + cellSize;
        plotHeight = plotBottom - plotTop0;
        float yTick = plotTop + cellSize;
        for (int i = 0; i < yTicks.length; i++) {
            yTicks[i] = yTick;
            yTick += cellSize;
        }
        float xTick = plotLeft + cellSize;
        for (int i = 0; i < xTicks.length; i++) {
            xTicks[i] = xTick;
            xTick += xTickSize;
        }
        xTick = xTicks[3] + xTickSize / 2;
        for (int i = 0; i < xTicks2.length; i++) {
            xTicks2[i] = xTick;
            xTick += xTickSize;
        }
        // offsetX is added because freqX is compared with touch coordinates and used to draw on
        // the view canvas, not the bitmap.
        freqX[0] = xTicks[1] + offsetX;
        freqX[1] = xTicks[2] + offsetX;
        freqX[2] = xTicks[3] + offsetX;
        freqX[3] = xTicks[4] + offsetX;
        freqX[4] = xTicks[5] + offsetX;
        freqX[5] = xTicks2[2] + offsetX;
        freqX[6] = xTicks[6] + offsetX;
        // init possible ranges
        touchController.updateLimits();
        updateCurrent();
        updateBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to touchController while gestures are enabled; otherwise the default View
        // handling applies.
        if (gesturesEnabled && null != touchController) {
            boolean result = touchController.onTouch(this, event);
            return result;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Example: offsetY 10, plotTop0 30, plotHeight 400 and level 35 give 10 + 30 + 140 = 180. The
     * value -1 is placed on the fifth level line, level 40, instead.
     */
    protected float levelToY(float level) {
        if (level == -1) {
            return offsetY + yTicks[4];
        }
        return offsetY + (plotTop0 + level / 100 * plotHeight);
    }

    protected void updateLeftPath() {
        leftPath = buildPath(freqX, leftLevels, currentEar.equals(Ear.LEFT));
    }

    /**
     * Puts the marker back on the stored level of the current ear and column, dropping any
     * in-progress drag position. Both paths are rebuilt because either may have been the active
     * one.
     */
    protected void updateCurrent() {
        int i = currentFreqIndex;
        if (i >= 0) {
            currentX = freqX[i];
            currentY = levelToY(currentEar.equals(Ear.LEFT) ? leftLevels[currentFreqIndex] : rightLevels[currentFreqIndex]);
        }
        updateLeftPath();
        updateRightPath();
        postInvalidate();
    }

    protected void updateRightPath() {
        rightPath = buildPath(freqX, rightLevels, currentEar.equals(Ear.RIGHT));
    }

    public void setCurrEar(DallaLinController.Ear currEar) {
        currentEar = currEar;
        updateCurrent();

    }

    public void setCurrFreqId(int currFreqId) {
        // Takes the controller index and swaps 0 and 2 to get the column; for example, 0 selects
        // freqX[2].
        currentFreqIndex = (currFreqId <= 2) ? 2 - currFreqId : currFreqId;
        updateCurrent();
    }

    public void setGesturesEnabled(boolean gesturesEnabled) {
        this.gesturesEnabled = gesturesEnabled;
    }

    public void setIsDemonstrationTest(boolean demonstrationTest) {
        this.demonstrationMode = demonstrationTest;
        // The demo label is drawn into the grid bitmap, so the bitmap must be rebuilt.
        updateBitmap();
    }

    public void setTestViewListener(TestViewListener listener) {
        this.testViewListener = listener;
    }
}
