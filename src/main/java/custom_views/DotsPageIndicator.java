/*
 * Draws a row of equal-size circles, one per page, coloring the selected one with the enabled
 * color and the rest with the disabled color. Count and colors come from XML attributes, onMeasure
 * derives radius and spacing from the measured height and width, and onDraw places the dots from
 * those values; selectDot and setPagesCount change state and trigger a redraw.
 */
package custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solsaren.dosimeter.R;

public class DotsPageIndicator extends View
{
    /**
     * Radius as a fraction of height: a 50-pixel-high view gets radius 20.
     */
    private final float dotRadius = 0.4f;
    private float canvasHeight;
    private float canvasWidth;
    private float enabledDotRadius;
    private float disabledDotRadius;
    private float dotsOffsetX;
    private float dotsYpos;
    private int dotsCount;
    private int enabledDotsColor;
    private int disabledDotsColor;
    private boolean dotsStates[];
    private Paint dotsPaint;
    private int selectedDotIndex;

    private float xStep;

    /**
     * No attributes are read here, so dotsCount stays 0 and no dots exist until setPagesCount.
     */
    public DotsPageIndicator(Context context)
    {
        super(context);
        init();
    }

    public DotsPageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs); 
        loadAttributes(attrs);
        init();
    }

    public DotsPageIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
        init();
    }

    @Override
    public boolean hasOverlappingRendering(){return false;}

    private void init()
    {
        dotsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotsPaint.setStyle(Paint.Style.FILL);
        // Sized from dotsCount, which loadAttributes must set before init runs, as the
        // constructors do.
        dotsStates = new boolean[dotsCount];

        if(isInEditMode())
            selectDot(0);
    }

    @SuppressWarnings("deprecation")
	private void loadAttributes(AttributeSet attrs)
    {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DotsPageIndicator, 0, 0);
        try
        {
            dotsCount = ta.getInt(R.styleable.DotsPageIndicator_dotsCount, 3);
            // Two or more keeps dotsCount - 1, the divisor for xStep, above zero.
            if(dotsCount < 2)
            	dotsCount = 2;
            enabledDotsColor = ta.getColor(R.styleable.DotsPageIndicator_dotsEnabledColor, Color.parseColor("#ffffff"));
            disabledDotsColor = ta.getColor(R.styleable.DotsPageIndicator_dotsDisabledColor, Color.parseColor("#929292"));
        }
        finally
        {
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        canvasHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        canvasWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        
        enabledDotRadius = canvasHeight*dotRadius;
        disabledDotRadius = enabledDotRadius/1.0f;
        // Spreads centres across the full width: width 200 with 3 dots puts them 100 apart.
        xStep = canvasWidth/(dotsCount-1);
        dotsYpos = canvasHeight/2;
        dotsOffsetX = enabledDotRadius/2;
        
        // Adds one radius on each side so end dots fit: height 50, width 200 measures 240 by 50.
        setMeasuredDimension((int)(canvasWidth+enabledDotRadius*2), (int)canvasHeight);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // First centre sits one radius in from the left; the last lands at radius + canvasWidth.
        float dot_offset = enabledDotRadius;

        for(int i=0;i!=dotsCount;i++)
        {
            if(dotsStates[i]==true)
            {
                dotsPaint.setColor(enabledDotsColor);
                canvas.drawCircle(dot_offset, dotsYpos, enabledDotRadius, dotsPaint);
            }
            else
            {
                dotsPaint.setColor(disabledDotsColor);
                canvas.drawCircle(dot_offset, dotsYpos, disabledDotRadius, dotsPaint);
            }
            dot_offset += xStep;
        }
    }

    /**
     * Clearing the previous index before setting the new one keeps at most one dot lit; an index
     * at or past dotsCount changes nothing and returns false.
     */
    public boolean selectDot(int index)
    {
        if(index < dotsCount)
        {
            dotsStates[selectedDotIndex] = false;
            dotsStates[index] = true;
            selectedDotIndex = index;

            invalidate();
            return true;
        }
        return false;
    }

    public void setPagesCount(int count)
    {
        // A fresh array has every dot unlit until selectDot is called.
        dotsStates = new boolean[count];
        dotsCount = count;
        //The old selection may lie outside the new array
        selectedDotIndex = 0;

        // Layout is requested so onMeasure recomputes xStep for the new count.
        requestLayout();
        invalidate();
    }
}
