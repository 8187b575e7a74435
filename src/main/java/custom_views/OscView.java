/*
 * Plots 16-bit sample buffers as a white trace around a horizontal centre line. drawBuffer stores
 * the array and requests a redraw, and drawBufferF first scales floats in -1..1 to shorts.
 * onMeasure sets the centre line and a scale mapping full short range to half the height. When
 * there are more samples than pixels, onDraw averages fixed blocks into one point per pixel and
 * centres the trace; otherwise it draws one sample per pixel from the left edge. A red line marks
 * zero under the trace.
 */
package custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

public class OscView extends View {

    private short[] points;
    private int w, h;
    private int hh;
    private Path p;
    private short[] sdata;
    Paint paint = new Paint();
    private boolean draw_peaks = false;
    private boolean fit_in_screen = false;
    private List<Point> peaks;
    private int count = 0;
    private boolean plotshort = false;
    private int offset = 0;
    /**
     * Pixels per sample unit, e.g. height 400 gives 200/32768, so a sample of 16384 sits 100 px
     * above centre.
     */
    float hk = 0;
    float wk = 0;

    /**
     * The display size serves as the width and height until the first measure replaces them.
     */
    public OscView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        w = size.x;
        h = size.y;
        p = new Path();
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        w = MeasureSpec.getSize(wms);
        h = MeasureSpec.getSize(hms);
        hh = h / 2;
        hk = hh / 32768.0f;

        points = new short[w];
        setMeasuredDimension(w, h);

        super.onMeasure(wms, hms);
    }

    public void drawBufferF(float[] d) {
        short sd[] = new short[d.length];

        for (int i = 0; i != d.length; i++) {

            // Expects samples in -1..1; 1.0 becomes 32767.
            sd[i] = (short) (d[i] * Short.MAX_VALUE);
        }

        drawBuffer(sd);

    }

    public void drawBuffer(short[] data) {
        sdata = data;
        count = sdata.length;

        wk = w / (float) count;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (sdata != null) {

            paint.setColor(Color.WHITE);
            int offsetx = 0;

            p.reset();

            if (sdata.length > w) {

                // average blocks of samples so the trace fits the view width
                int block_size = (int) Math.ceil(sdata.length / (float) w);
                // steps times block_size never exceeds the sample count, so the inner loop stays
                // in bounds.
                int steps = (int) Math.floor(sdata.length / block_size);
                offsetx = (w - steps) / 2;

                float avg = 0;
                for (int z = 0; z < block_size; z++) {
                    avg += sdata[z];
                }
                avg /= block_size;


                p.moveTo(offsetx, hh - (int) (hk * avg));

                for (int i = 1; i < steps; i++) {
                    avg = 0;
                    for (int j = i * block_size; j < (i + 1) * block_size; j++) {
                        avg += sdata[j];
                    }
                    avg /= block_size;

                    p.lineTo(offsetx + i, hh - (int) (hk * avg));
                }

            } else {
                // At least one sample is required, since sdata[0] is read directly.
                p.moveTo(0, hh - (int) (sdata[0] * hk));
                for (int i = 1; i != sdata.length; i++) {

                    p.lineTo(i, hh - (int) (sdata[i] * hk));

                }
            }


            canvas.drawPath(p, paint);

            paint.setColor(Color.RED);
            // The zero line spans only the centred trace width, trimmed by offsetx on both sides.
            canvas.drawLine(offsetx, hh, w - offsetx, hh, paint);

        }

    }


}
