package tech.pririnor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Quantity stepper of the goods lists: "+" that opens to the left into "- n +" once the number is
 * above 0. Its settings are plain properties (both {@code setX(..)} and {@code x = ..} work).
 */
public class RightOpenToLeftAddButton extends NumberButton {

    public RightOpenToLeftAddButton(Context context) {
        this(context, null);
    }

    public RightOpenToLeftAddButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightOpenToLeftAddButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addNumChangeListener(OnNumChangeListener listener) {
        addListener(listener);
    }

    public int getAddImageRes() {
        return mAddImageRes;
    }

    public void setAddImageRes(int addImageRes) {
        mAddImageRes = addImageRes;
        applyImages();
    }

    public int getSubImageRes() {
        return mSubImageRes;
    }

    public void setSubImageRes(int subImageRes) {
        mSubImageRes = subImageRes;
        applyImages();
    }

    public float getTextSizeDp() {
        return mTextSizeDp;
    }

    public void setTextSizeDp(float textSizeDp) {
        mTextSizeDp = textSizeDp;
        applySizes();
    }

    /**
     * The width of one cell of "- n +", which is also how far each cell travels when it opens.
     */
    public float getTranslateX() {
        return mCellWidth;
    }

    public void setTranslateX(float translateX) {
        mCellWidth = translateX;
        applySizes();
        refresh(false);
    }
}
