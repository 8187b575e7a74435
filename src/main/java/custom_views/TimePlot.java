/*
 * Draws a filled line chart of a rolling series of float values over a grid, with time-of-day
 * labels along the bottom and value labels along the right side. Callers push values with
 * addPoint, which drops the oldest entry once the list is full. onDraw scales every value against
 * the current largest one, so the tallest point touches the top of the plot. onMeasure must run
 * before onDraw, because it derives the text size, stroke widths and fill gradient from the
 * measured size, and onDraw reads all of them. Colors and size fractions come from XML attributes,
 * which are read before the paints are built.
 */
package custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.solsaren.dosimeter.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimePlot extends View
{
    /**
     * Grid shape: the 3 vertical sections carry the time labels and the 7 horizontal sections
     * carry the value labels. maxPointsCount is the limit checked in addPoint.
     */
    private int xSectionsCount = 3;
    private int ySectionsCount = 7;
    private int maxPointsCount = 10;
    private int textHeight;
    /**
     * Whole-hour offset of the default time zone from UTC, kept in 0..23 so onDraw can add it
     * before taking modulo 24.
     */
    private int timeZoneOffset;
    /**
     * Interval between consecutive points, used only to space the time labels. It stays 0 until
     * setTimeStep is called, and until then every label shows the current time.
     */
    private long timeStepMillis;
    private int gradientTopColor;
    private int gradientBottomColor;
    private int graphLineColor;
    private int scaleLinesColor;
    private int scaleTextColor;
    /**
     * These three sizes are fractions of the measured width, not pixels; onMeasure multiplies them
     * by the width.
     */
    private float scaleTextSize;
    private float scaleLineWidth;
    private float graphLineWidth;
    private float graphHeight;
    /**
     * Largest value in points, recomputed on every draw. It is forced to 1 when below 0.01, so the
     * y mapping never divides by a value near zero.
     */
    private float maxPoint = 0;
    private float canvasWidth;
    private float canvasHeight;
    private Path path = new Path();
    private Paint gradientPaint;
    private Paint gaugeValuePaint;
    private Paint verticalLinesPaint;
    private Paint horLinesPaint;
    private Paint scaleTextPaint;
    private Paint graphLinePaint;
    private Paint pathPaint;
    private Calendar calendar = Calendar.getInstance();
    private Locale locale;
    private List<Float> points = new ArrayList<>();
    /**
     * When true, value labels are divided by 100 and shown with two decimals instead of one.
     */
    private boolean usvh_enabled;
    private Rect textBounds = new Rect();

    /**
     * No AttributeSet means no attributes are loaded, so the colors and the size fractions all
     * keep their default of 0.
     */
    public TimePlot(Context context)
    {
        super(context);
        initialize();
    }

    public TimePlot(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Attributes must be loaded before initialize, because initialize copies the colors and
        // widths into the paints.
        loadAttrs(attrs);
        initialize();
    }

    public TimePlot(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadAttrs(attrs);
        initialize();
    }

    private void initialize()
    {
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        verticalLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        verticalLinesPaint.setStyle(Paint.Style.STROKE);
        verticalLinesPaint.setColor(scaleLinesColor);
        horLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        horLinesPaint.setStyle(Paint.Style.STROKE);
        horLinesPaint.setColor(scaleLinesColor);
        scaleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scaleTextPaint.setStyle(Paint.Style.FILL);
        scaleTextPaint.setColor(scaleTextColor);
        scaleTextPaint.setTextAlign(Paint.Align.CENTER);
        // The shadow radius and offsets are given in dp and converted to whole pixels.
        scaleTextPaint.setShadowLayer(topx(2), topx(1), topx(1), Color.BLACK);
        gaugeValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphLinePaint.setStyle(Paint.Style.STROKE);
        graphLinePaint.setColor(graphLineColor);
        // onMeasure overwrites this with the width-scaled value.
        graphLinePaint.setStrokeWidth(graphLineWidth);
        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setStyle(Paint.Style.FILL);
        locale = Locale.getDefault();

        TimeZone tz = TimeZone.getDefault();
        // The raw offset ignores daylight saving, and integer division drops partial hours. For
        // example, UTC-5 gives -5, which becomes 19 after the wrap below, and 19 equals -5 modulo
        // 24. A +5:30 zone gives 5.
        timeZoneOffset = (tz.getRawOffset() / (3600000))%60;
        if (timeZoneOffset < 0)
            timeZoneOffset += 24;

        // The layout editor preview gets a short sample series so the view is not empty.
        if (isInEditMode())
        {
            setMaxPointCount(100);
            addPoint(0);
            addPoint(0);
            addPoint(1);
            addPoint(2);
            addPoint(3);
        }
    }

    private void loadAttrs(AttributeSet attrs)
    {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TimePlot, 0, 0);
        try
        {
            gradientBottomColor = typedArray.getColor(R.styleable.TimePlot_plotGradientBottomColor, Color.parseColor("#000000"));
            gradientTopColor = typedArray.getColor(R.styleable.TimePlot_plotGradientTopColor, Color.parseColor("#ff0000"));
            graphLineColor = typedArray.getColor(R.styleable.TimePlot_plotGraphLineColor, Color.parseColor("#000000"));
            scaleLinesColor = typedArray.getColor(R.styleable.TimePlot_plotScaleLinesColor, Color.parseColor("#cccccc"));
            scaleTextColor = typedArray.getColor(R.styleable.TimePlot_plotScaleTextColor, Color.parseColor("#ffffff"));
            scaleTextSize = typedArray.getFloat(R.styleable.TimePlot_plotScaleTextSize, 0.03f);
            scaleLineWidth = typedArray.getFloat(R.styleable.TimePlot_plotScaleLineWidth, 0.01f);
            graphLineWidth = typedArray.getFloat(R.styleable.TimePlot_plotGraphLineWidth, 0.02f);
        }
        finally
        {
            // Recycling in finally releases the TypedArray even if a lookup throws.
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The bottom strip kept for time labels is as tall as the label text; for example, 0.03 of
        // a 1000 px width leaves 30 px.
        float graphBottomPadding = scaleTextSize*canvasWidth;
        graphHeight = canvasHeight - graphBottomPadding;

        // Only the ySectionsCount-1 inner lines are drawn. With 7 sections, 6 lines sit at 1/7 to
        // 6/7 of graphHeight, and the top and bottom edges get no line.
        float horLinesStep = graphHeight/ySectionsCount;
        float vertLinesStep;
        float xx, yy;
        int i;

        yy = horLinesStep;

        // draw horizontal lines
        for (i = 0; i != ySectionsCount-1; i++)
        {
            canvas.drawLine(0, yy, canvasWidth, yy, horLinesPaint);
            yy += horLinesStep;
        }

        // draw vertical lines
        vertLinesStep = (canvasWidth - horLinesPaint.getStrokeWidth()*2.0f)/xSectionsCount;
        // Vertical lines start one stroke width in from the left and span the width minus two
        // strokes. This gives xSectionsCount+1 lines that bound every section. They use
        // horLinesPaint, whose width matches verticalLinesPaint.
        xx = horLinesPaint.getStrokeWidth();
        for (i = 0; i != xSectionsCount+1; i++)
        {
            canvas.drawLine(xx, 0, xx, graphHeight, horLinesPaint);
            xx += vertLinesStep;
        }

        int points_count = points.size();
        float graph_width = canvasWidth - verticalLinesPaint.getStrokeWidth()*2.0f;
        float half_line_width = verticalLinesPaint.getStrokeWidth();
        float path_line_width = graphLinePaint.getStrokeWidth();
        // With a single point this float division gives infinity, but the single-point branch
        // never reads x_step.
        float x_step = graph_width/(points_count-1);
        // An empty list makes getMaxPoint return Float.MIN_VALUE, which the 0.01 check turns into
        // 1.
        maxPoint = getMaxPoint();
        if (maxPoint < 0.01)
            maxPoint = 1.0f;

        if (points_count == 0)
            return;

        path.reset();

        if (points_count == 1)
        {
            path.moveTo(half_line_width, graphHeight);
            // A value v maps to y = (1 - v/max) * graphHeight, so the maximum lands at 0 and zero
            // lands at the bottom; for example, v 1 with max 4 and height 300 gives 225. A single
            // point draws a ramp from the bottom-left corner up to pY at the right edge, filled
            // beneath.
            float pY = (1.0f - (points.get(0)/maxPoint)) * (graphHeight);
            path.lineTo(half_line_width + graph_width, pY);
            path.lineTo(graph_width + 5.0f * path_line_width, pY);
            path.lineTo(graph_width + 5.0f * path_line_width, graphHeight);
            path.lineTo(half_line_width, graphHeight);
        }
        else if (points_count > 1)
        {
            // The first point sits just outside the left edge and point i sits at i*x_step plus
            // one stroke width, so the series spans the whole grid width.
            path.moveTo(-half_line_width, (1.0f - (points.get(0)/maxPoint)) * (graphHeight));

            xx = x_step + horLinesPaint.getStrokeWidth();
            for (i = 1; i != points_count; i++)
            {
                path.lineTo(xx, ((1.0f - points.get(i)/maxPoint) * (graphHeight)));
                xx += x_step;
            }

            float pY = (1.0f - (points.get(points.size()-1)/maxPoint)) * (graphHeight);
            // The outline then runs far past the right edge and below the view before closing.
            // This lets the fill reach the bottom, and the closing edges, which are stroked too,
            // fall outside the visible area.
            path.lineTo(graph_width*2.0f, pY);
            path.lineTo(graph_width*2.0f, pY + graphHeight*2.0f);
            path.lineTo(-half_line_width, canvasHeight*2.0f);
        }
        path.close();

        // The fill is drawn first so the stroke stays on top of it.
        canvas.drawPath(path, pathPaint);
        canvas.drawPath(path, graphLinePaint);

        // draw x-axis text
        if (points_count > 0)
        {
            long millis = System.currentTimeMillis();
            // Each label step covers a third of the span held in the list; for example, 30 points
            // at 1000 ms gives 10 s. The loop runs right to left, so the labels read now-20 s,
            // now-10 s and now.
            long timeinterval = points_count * timeStepMillis / 3L;
            long time = 0;
            int sec, min, hours;
            long t;
            String str;

            scaleTextPaint.setTextAlign(Paint.Align.CENTER);

            float x_offs = horLinesPaint.getStrokeWidth() + (vertLinesStep / 2.0f);
            for (i = xSectionsCount-1; i != -1; i--)
            {
                t = (millis - time);
                sec = (int) (t / 1000L) % 60;
                min = (int) (t / 60000L) % 60;
                // Hours come from epoch millis plus the zone offset, so the labels show local
                // clock time without daylight saving.
                hours = (int) (t / 3600000L + timeZoneOffset) % 24;

                xx = x_offs + i * vertLinesStep;
                str = String.format("%02d:%02d:%02d", hours, min, sec);

                // Using canvasHeight as the baseline puts the text inside the bottom strip,
                // centered in its section.
                canvas.drawText(str, xx, canvasHeight, scaleTextPaint);

                time += timeinterval;
            }
        }

        scaleTextPaint.setTextAlign(Paint.Align.RIGHT);
        // Value labels run bottom-up. The first sits 1.2 text heights below the lowest inner line,
        // and each following label moves up one section.
        yy = (graphHeight - horLinesStep) + textHeight*1.2f;
        float value;
        float divider = usvh_enabled == true ? 100.0f : 1.0f;
        String str;
        for (i = 0; i != ySectionsCount; i++)
        {
            // Label i shows (i+1)/ySectionsCount of the maximum: with a max of 70 and 7 sections
            // the labels run 10 to 70, or 0.10 to 0.70 in uSvh mode.
            value = maxPoint * (i+1) / ySectionsCount;
            str = String.format(locale, usvh_enabled == true ? "%.2f" : "%.1f", value / divider);
            canvas.drawText(str, graph_width, yy, scaleTextPaint);
            yy -= horLinesStep;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both sizes come from the measure spec through getDefaultSize, so the view takes the
        // space it is offered.
        canvasHeight = getDefaultSize (getSuggestedMinimumHeight(), heightMeasureSpec);
        canvasWidth = getDefaultSize (getSuggestedMinimumWidth(), widthMeasureSpec);

        // The gradient spans the whole view height, with the top color at y 0.
        pathPaint.setShader(new LinearGradient(0, 0, 0, canvasHeight, gradientTopColor, gradientBottomColor, Shader.TileMode.CLAMP));

        // For example, a 1000 px width with the default fractions gives 30 px text, 10 px grid
        // lines and a 20 px graph line.
        scaleTextPaint.setTextSize(canvasWidth * scaleTextSize);
        horLinesPaint.setStrokeWidth(canvasWidth * scaleLineWidth);
        verticalLinesPaint.setStrokeWidth(canvasWidth * scaleLineWidth);
        graphLinePaint.setStrokeWidth(canvasWidth * graphLineWidth);

        scaleTextPaint.getTextBounds("0", 0, 1, textBounds);
        // The height of the digit 0 serves as the text height when placing value labels.
        textHeight = textBounds.height();

        setMeasuredDimension((int)canvasWidth, (int)canvasHeight);
    }

    private int topx(float dp)
    {
        // Converts dp to pixels for the current display, truncating toward zero.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float getMaxPoint()
    {
        // The search starts from the smallest positive float, so a list of only zeros or negatives
        // returns that value rather than its own maximum.
        float maxPoint = Float.MIN_VALUE;
        for (float p : points)
            if (p > maxPoint) maxPoint = p;

        return maxPoint;
    }

    public void addPoint(float y)
    {
        // The check removes at most one element per call, so the list settles at maxPointsCount+1
        // entries. No redraw is requested here.
        if (points.size() > maxPointsCount)
            points.remove(0);
        points.add(y);
    }

    public void clear()
    {
        points.clear();
    }

    public void uSvh(boolean usvh_enabled)
    {
        this.usvh_enabled = usvh_enabled;
    }

    public void setTimeStep(long timeStepMillis)
    {
        this.timeStepMillis = timeStepMillis;
    }

    public void setMaxPointCount(int maxPointsCount)
    {
        // Sets the limit that later addPoint calls check; points already held are not trimmed
        // here.
        this.maxPointsCount = maxPointsCount;
    }

    public int getPointsCount()
    {
        return points.size();
    }
}
