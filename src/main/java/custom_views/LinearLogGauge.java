/*
 * Draws a vertical bar gauge on a base-10 log scale, with one equal-height section per decade.
 * setValue clamps the value to at least 1 and picks the scale top (100 to 100000) and the section
 * count so that log10(maxValue) equals sectionsCount. onMeasure turns the fractional paddings and
 * text size into pixels, and onDraw uses them to draw tick lines, a green bar up to the value, red
 * overflow above a marker, and decade labels scaled by the divider. A self-reposting runnable
 * eases the shown value toward the setValueAnimate target every 50 ms; onPause and onResume stop
 * and restart it.
 */
package custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.solsaren.dosimeter.R;

import java.util.Locale;

public class LinearLogGauge extends View {

	private static final String LOG_TAG = "LinearLogGauge";
	/**
	 * Zero until the first onMeasure, which sets them to the measured view size.
	 */
	private float canvasWidth, canvasHeight;
	// --------------------- Logic variables ----------------------
	private float gaugeValue;
	/**
	 * Top of the scale, always a power of ten picked in setValue, so bar heights divided by
	 * log10(maxValue) line up with the drawn decades.
	 */
	private float maxValue;
	private int sectionsCount;
	/**
	 * Fractions of view width or height; the Px fields hold the pixel values from onMeasure, e.g.
	 * width 500 gives 40 px of side padding.
	 */
	private final float scaleLeftRightPadding = 0.08f;
	private final float scaleUpDownPadding = 0.04f;
	private float scaleLeftRightPaddingPx;
	private float scaleUpDownPaddingPx;
	private final float cursorPaddingLeftRight = 0.04f;
	private float cursorPaddingPx;
	private final float textSizePercent = 0.15f;
	private final float textBottomMargin = 0.03f;
	private float textBottomMarginPx;
	private float textSize;
	/**
	 * Decade labels are divided by this only when it is above 1.
	 */
	private float divider;
	// --------- Animation control vars ---------
	private float newGaugeValue;
	// --------------------- Graphics ----------------------
	private float smallLineWidth, bigLineWidth;
	private int smallLineColor, bigLineColor;
	private int thresholdColor;
	private int textColor;
	private int greenRectColor1, greenRectColor2;
	private int redRectColor1, redRectColor2;
	private Paint smallLinePaint, bigLinePaint, textPaint, greenRectanglePaint, redRectanglePaint;
	private Paint cursorPaint;
	// ---------------- Marker logic vars
	private float markerValue;
	/**
	 * Set by setMarker and read by onDraw.
	 */
	private float newMarkerValue;

	public LinearLogGauge(Context context) {
		super(context);
		divider = 1;
		sectionsCount = 1;

		init();
	}

	public LinearLogGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		divider = 1;
		sectionsCount = 1;

		loadAttrs(attrs);
		init();
	}

	public LinearLogGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		divider = 1;
		sectionsCount = 1;

		loadAttrs(attrs);
		init();
	}

	private void loadAttrs(AttributeSet attrs) {
		// Each colour and width falls back to a resource or a 2 px default when unset; the
		// TypedArray is recycled even if a lookup throws.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LinearLogGauge, 0, 0);
		try {
			smallLineColor = a.getColor(R.styleable.LinearLogGauge_gaugeSmallLineColor, getResources().getColor(R.color.grey_600));
			bigLineColor = a.getColor(R.styleable.LinearLogGauge_gaugeBigLineColor, getResources().getColor(R.color.grey_300));
			textColor = a.getColor(R.styleable.LinearLogGauge_gaugeTextColor, getResources().getColor(R.color.green_100));
			greenRectColor1 = a.getColor(R.styleable.LinearLogGauge_gaugeGreenColor1, getResources().getColor(R.color.green_300));
			greenRectColor2 = a.getColor(R.styleable.LinearLogGauge_gaugeGreenColor2, getResources().getColor(R.color.green_600));
			bigLineWidth = a.getDimensionPixelSize(R.styleable.LinearLogGauge_gaugeBigLineWidth, 2);
			smallLineWidth = a.getDimensionPixelSize(R.styleable.LinearLogGauge_gaugeSmallLineWidth, 2);
			redRectColor1 = a.getColor(R.styleable.LinearLogGauge_gaugeRedColor1, getResources().getColor(R.color.red_400));
			redRectColor2 = a.getColor(R.styleable.LinearLogGauge_gaugeRedColor2, getResources().getColor(R.color.red_900));
		} finally {
			a.recycle();
		}
	}

	private void init() {
		smallLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smallLinePaint.setStyle(Paint.Style.STROKE);
		smallLinePaint.setStrokeWidth(smallLineWidth);
		smallLinePaint.setColor(smallLineColor);

		bigLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bigLinePaint.setStyle(Paint.Style.STROKE);
		bigLinePaint.setStrokeWidth(bigLineWidth);
		bigLinePaint.setColor(bigLineColor);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		// The shadow radius and offsets are given in dp and converted to whole pixels by topx.
		textPaint.setShadowLayer(topx(2), topx(1), topx(1), Color.BLACK);

		greenRectanglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		greenRectanglePaint.setStyle(Paint.Style.FILL);

		redRectanglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		redRectanglePaint.setStyle(Paint.Style.FILL);

		cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cursorPaint.setStyle(Paint.Style.FILL);

		// Layout preview shows the full five-decade scale with the marker at its top and posts no
		// animation; at run time the target equals the value (1), so the runnable starts idle.
		if (isInEditMode()) {
			setValue(100000.0f);
			setMarker(100000.0f);
		} else {
			newGaugeValue = 1.0f;
			post(animateThread);
			setDivider(1.0f);
			setValue(1.0f);
			setMarker(8.0f);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int h = getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
		int w = getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);

		canvasHeight = h;
		canvasWidth = w;

		scaleLeftRightPaddingPx = w * scaleLeftRightPadding;
		scaleUpDownPaddingPx = h * scaleUpDownPadding;
		cursorPaddingPx = w * cursorPaddingLeftRight;
		textSize = w * textSizePercent;
		textBottomMarginPx = w * textBottomMargin;

		textPaint.setTextSize(textSize);

		// The gradients span the whole view height, so a bar's colour at a given height is fixed
		// and does not stretch with the bar's length.
		greenRectanglePaint.setShader(new LinearGradient(0, 0, 0, canvasHeight, greenRectColor2, greenRectColor1, Shader.TileMode.CLAMP));
		redRectanglePaint.setShader(new LinearGradient(0, 0, 0, canvasHeight, redRectColor2, redRectColor1, Shader.TileMode.CLAMP));

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Each section covers one decade, e.g. height 440 with 20 px padding and 2 sections gives
		// 200 px per decade.
		float availableHeight = canvasHeight - scaleUpDownPaddingPx * 2;
		float sectionHeight = availableHeight / sectionsCount;
		float yPosition = 0.0f;
		float textXPos = canvasWidth - scaleLeftRightPaddingPx * 2;
		float linesX = canvasWidth / 2.0f;
		float textY;
		float yPos;
		Paint lineP;
		int counterValue;

		// ===================== DRAW SCALE LINES ===========================
		for (int j = 0; j != sectionsCount; j++) {
			// Section j spans 10^j to 10^(j+1); after the first, ticks start at 2 because tick 1
			// would repeat the previous section's tick 10.
			int i = 1;

			if (j > 0) {
				i = 2;
			}

			for (; i != 11; i++) {
				// yPosition is the base of the current section; tick i sits log10(i) of a section
				// above it, e.g. i=2 with 200 px sections is about 60 px up.
				yPos = canvasHeight - smallLineWidth * 0 - scaleUpDownPaddingPx - yPosition - (float) Math.log10(i) * sectionHeight;

				lineP = smallLinePaint;

				if (i == 10) {
					lineP = bigLinePaint;
				}

				// Ordinary ticks are inset by the side padding; decade lines (i=10) run the full
				// width.
				float px = scaleLeftRightPaddingPx;
				if (i == 10) {
					px = 0.0f;
				}

				canvas.drawLine(px, yPos, canvasWidth - px, yPos, lineP);
			}

			yPosition += sectionHeight;
		}


		// Bars are inset twice the side padding on each side.
		float rects_off = 2 * scaleLeftRightPaddingPx;

		// =================== DRAW MARKER ZONE ==========================
		if ((int) markerValue > 0) {
			float vl = gaugeValue;
			if (gaugeValue > markerValue) {
				vl = markerValue;
			}

			// Height is the fraction log10(v)/log10(maxValue) of availableHeight, measured up from
			// the bottom padding; e.g. v=10, max=100, 400 px, 20 px padding gives y=220.
			float ypos = scaleUpDownPaddingPx + availableHeight - (float) (Math.log10(vl) / Math.log10(maxValue)) * availableHeight;

			canvas.drawRect(rects_off, ypos, canvasWidth - rects_off, canvasHeight - scaleUpDownPaddingPx - bigLineWidth, greenRectanglePaint);


			// if gauge value is higher than marker value
			if (gaugeValue > markerValue) {
				// Red covers the span from the marker level up to the current value.
				float redTop = scaleUpDownPaddingPx + availableHeight - (float) (Math.log10(gaugeValue) / Math.log10(maxValue)) * availableHeight;
				canvas.drawRect(rects_off, redTop, canvasWidth - rects_off, ypos, redRectanglePaint);
			}

			// The marker band is drawn only when it fits on the scale; it is four big-line widths
			// tall, centred on the marker level.
			if (markerValue <= maxValue) {
				ypos = scaleUpDownPaddingPx + availableHeight - (float) (Math.log10(markerValue) / Math.log10(maxValue)) * availableHeight;
				float mrc_height = bigLineWidth * 4;
				canvas.drawRect(0, ypos - mrc_height / 2.0f, canvasWidth, ypos + mrc_height / 2.0f, redRectanglePaint);
			}

		} else {

			// Without a marker the whole bar, from bottom to value, is green.
			float ypos = scaleUpDownPaddingPx + availableHeight - (float) (Math.log10(gaugeValue) / Math.log10(maxValue)) * availableHeight;
			canvas.drawRect(rects_off, ypos, canvasWidth - rects_off, canvasHeight - scaleUpDownPaddingPx - bigLineWidth, greenRectanglePaint);

		}


		// ====================== DRAW TEXT ===============================
		counterValue = 1;
		yPosition = 0.0f;

		// One label per section boundary, so two sections give labels 1, 10 and 100.
		for (int i = 0; i != sectionsCount + 1; i++) {
			textY = canvasHeight - smallLineWidth - scaleUpDownPaddingPx - yPosition;

			// show label divided by divider
			if (divider > 1.0f) {
				// Label 1 gets two decimals, 10 gets one, and larger ones none; e.g. divider 100
				// shows 0.01, 0.1, 1.
				String fmt = "%.0f";
				if (counterValue == 1) {
					fmt = "%.2f";
				}
				if (counterValue == 10) {
					fmt = "%.1f";
				}

				canvas.drawText(String.format(Locale.getDefault(), fmt, counterValue / divider), textXPos, textY - textBottomMarginPx, textPaint);
			} else {
				canvas.drawText(Integer.toString(counterValue), textXPos, textY - textBottomMarginPx, textPaint);
			}

			counterValue *= 10;
			yPosition += sectionHeight;
		}
	}

	/**
	 * Values below 1 are clamped because log10 would put the bar under the scale base. No redraw
	 * is requested here; the animation runnable calls invalidate after each step.
	 */
	public void setValue(float value) {

		if (value < 1.0f) {
			value = 1.0f;
		}

		gaugeValue = value;

		// find max and sections count
		sectionsCount = 2;  // Default values for <1..100>
		maxValue = 100;

		// Each threshold raises the scale one decade, e.g. 150 gives a top of 1000 and 3 sections.
		if (gaugeValue > 100) {
			maxValue = 1000;
			sectionsCount = 3;
		}
		if (gaugeValue > 1000) {
			maxValue = 10000;
			sectionsCount = 4;
		}
		if (gaugeValue > 10000) {
			maxValue = 100000;
			sectionsCount = 5;
		}
	}

	/**
	 * Only sets the target; animateThread moves gaugeValue toward it.
	 */
	public void setValueAnimate(float v) {
		newGaugeValue = v;
	}

	public void setDivider(float d) {
		divider = d;
	}

	public float getDivider() {
		return divider;
	}

	public void setMarker(float value) {
		markerValue = value;
		invalidate();
	}

	private int topx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
	}

	/**
	 * Each tick moves 3.5% of the remaining gap, e.g. 1 toward 101 first becomes 4.5; within 0.01
	 * it stops changing but keeps reposting.
	 */
	private Runnable animateThread = new Runnable() {
		@Override
		public void run() {

			if (Math.abs(newGaugeValue - gaugeValue) > 0.01f) {
				if (newGaugeValue > gaugeValue) {
					gaugeValue = gaugeValue + (newGaugeValue - gaugeValue) * 0.035f;
				}
				if (newGaugeValue < gaugeValue) {
					gaugeValue = gaugeValue - (gaugeValue - newGaugeValue) * 0.035f;
				}

				setValue(gaugeValue);
				invalidate();
			}

			postDelayed(this, 50);
		}
	};

	public void onPause() {
		removeCallbacks(animateThread);
	}

	public void onResume() {
		// Each call starts another self-reposting chain, so two calls without onPause between them
		// step the value twice per tick.
		post(animateThread);
	}
}
