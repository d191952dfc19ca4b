package tech.pririnor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The quantity stepper of the goods grids: "+" that opens to the left into "- n +".
 */
public class OpenButton extends RightOpenToLeftAddButton {

    public OpenButton(Context context) {
        super(context);
    }

    public OpenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
