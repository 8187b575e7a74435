/*
 * A LinearLayout that shows or hides its second child when a button inside its first child is
 * tapped. The button is wired during the first layout pass, when the children exist, and the null
 * check keeps later passes from wiring it again.
 */
package maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solsaren.dosimeter.R;

public class ExpandCollapseLayout extends LinearLayout {
    public static final String LOG_TAG = "ExpandCollapseLayout";

    private View content;
    private ImageButton expandCollapseButton;

    public ExpandCollapseLayout(Context context) {
        super(context);
    }

    public ExpandCollapseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandCollapseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The first child must be a ViewGroup holding a button with id button_delete_marker, and a
        // second child must exist.
        ViewGroup controls = (ViewGroup) getChildAt(0);

        if (expandCollapseButton == null) {
            content = getChildAt(1);
            expandCollapseButton = (ImageButton) controls.findViewById(R.id.button_delete_marker);

            expandCollapseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapsed content shows a down arrow, expanded content an up arrow.
                    if (content.getVisibility() == View.VISIBLE) {
                        content.setVisibility(View.GONE);
                        expandCollapseButton.setImageResource(R.drawable.ic_arrow_down_grey);
                    } else {
                        content.setVisibility(View.VISIBLE);
                        expandCollapseButton.setImageResource(R.drawable.ic_arrow_up_grey);
                    }
                }
            });
        }
    }
}
