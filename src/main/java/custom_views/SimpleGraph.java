/*
 * Plots one sample buffer as a white polyline with a border, a centre axis and green grid lines.
 * Short input is scaled to -1..1 and copied into a reusable float array, while float input is kept
 * by reference. Either way points_count is capped at the view width, so at most one point per
 * pixel is drawn, and samples past that count are skipped rather than averaged. onDraw maps 1.0 to
 * the top edge and -1.0 to the bottom.
 */
package custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class SimpleGraph extends View {

	private static final String LOG_TAG = "SimpleGraph";
	private float[] fdata;
	private int w, h;
	private int hh;
	private Path p;
	Paint paint = new Paint();
	float hk = 0;
	float wk = 0;
	private float threshold_level = 0;
	private int points_count = 0;
	public SimpleGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The display size is used until the first onMeasure sets the view's own size.
        w = size.x;
        h = size.y;
        p = new Path();
        paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(topx(1));
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        w = MeasureSpec.getSize(wms);
        h = MeasureSpec.getSize(hms);
        hh = h / 2;
        hk = hh / 32768.0f;

        setMeasuredDimension(w, h);

        super.onMeasure(wms, hms);
    }


	//  ----------  Draw buffer from short samples array  ----------
	public void drawBuffer(short[] d) {
		// limit points count to the view width
		if(d.length > w) {
			// Extra samples are dropped, e.g. 1000 samples on a 300 px view plot only the first
			// 300.
			points_count = w;
		} else {
			points_count = d.length;
		}
		// allocate samples buffer only when missing or too small
		if(fdata==null || fdata.length < points_count) {
			// The buffer is kept between calls and may be longer than points_count; onDraw reads
			// only the first points_count entries.
			fdata = new float[points_count];
		}
		// normalize and store short samples data into fdata
		for(int i=0; i!=points_count; i++) {
			fdata[i] = d[i]/32768.0f;
		}
		invalidate();
	}


	//  ----------  Draw buffer from float samples array  ----------
	public void drawBuffer(float[] fd) {
		// The caller's array is kept, not copied, so later changes to it appear at the next
		// redraw.
		fdata = fd;
		// choose points_count value from source float data length and screen width
		if(fd.length > w) {
			points_count = w;
		} else {
			points_count = fd.length;
		}
		invalidate();
	}

	public void setPeakThreshold(float thresh) {
		threshold_level = thresh;
	}

	private int topx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(fdata!=null) {

            paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(0, hh, w, hh, paint);
			canvas.drawRect(1, 1, w, h, paint);


			// Draw graph outline
			float xstep = w / (float)points_count;
			// Example: 300 px for 100 points gives 3 px steps.
			if(xstep < 1) { xstep = 1; }

			float xx = 0;
			p.reset();
			// At least one point is required; y is hh times (1 - value), so 1.0 lands at the top.
			p.moveTo(xx, hh - (fdata[0]*hh));
			xx += xstep;
			for(int i=1; i<points_count; i++) {
				float val = fdata[i];
				p.lineTo(xx, hh - (hh*val));
				xx += xstep;
			}
			canvas.drawPath(p, paint);

			// Draw horizontal grid lines
			paint.setColor(Color.GREEN);
			// hh/10 is integer division, so hh=205 gives 20 px steps and nine lines each side, up
			// to 180 px from the axis.
			float ystep = hh/10;
			for(int i=1; i!=10; i++) {
				float yu = hh + (i*ystep);
				float yd = hh - (i*ystep);
				canvas.drawLine(0, yd, w, yd, paint);
				canvas.drawLine(0, yu, w, yu, paint);
			}
        }
    }
}
