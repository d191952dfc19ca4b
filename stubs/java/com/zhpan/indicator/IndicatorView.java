// Stand-in for the zhpan ViewPagerIndicator library's IndicatorView: a row of one dot (or bar) per
// page, the current page's drawn in the checked colour and size.
package com.zhpan.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class IndicatorView extends View {

    /** Indicator styles as BannerViewPager.setIndicatorStyle numbers them. */
    public static final int STYLE_CIRCLE = 0;
    public static final int STYLE_DASH = 2;
    public static final int STYLE_ROUND_RECT = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mPageSize = 0;
    private int mCurrentPosition = 0;
    private int mStyle = STYLE_CIRCLE;
    private int mNormalColor = 0xFFCCCCCC;
    private int mCheckedColor = 0xFF666666;
    private float mNormalRadius;
    private float mCheckedRadius;
    private float mGap;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
        mNormalRadius = 4 * dp;
        mCheckedRadius = 4 * dp;
        mGap = 8 * dp;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
        if (mCurrentPosition >= pageSize) {
            mCurrentPosition = 0;
        }
        requestLayout();
        invalidate();
    }

    public void onPageSelected(int position) {
        if (position != mCurrentPosition) {
            mCurrentPosition = position;
            invalidate();
        }
    }

    public void setIndicatorStyle(int style) {
        mStyle = style;
        requestLayout();
        invalidate();
    }

    public void setSliderColor(int normalColor, int checkedColor) {
        mNormalColor = normalColor;
        mCheckedColor = checkedColor;
        invalidate();
    }

    /** Half widths of a dot, in px: of the other pages and of the current one. */
    public void setSliderRadius(float normalRadius, float checkedRadius) {
        mNormalRadius = normalRadius;
        mCheckedRadius = checkedRadius;
        requestLayout();
        invalidate();
    }

    public void setSliderGap(float gap) {
        mGap = gap;
        requestLayout();
        invalidate();
    }

    private float dotHeight() {
        float height = 2 * Math.min(mNormalRadius, mCheckedRadius);
        return mStyle == STYLE_DASH ? height / 2 : height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        if (mPageSize > 0) {
            width = 2 * mNormalRadius * (mPageSize - 1) + 2 * mCheckedRadius + mGap * (mPageSize - 1);
        }
        float height = mStyle == STYLE_CIRCLE ? 2 * Math.max(mNormalRadius, mCheckedRadius) : dotHeight();
        setMeasuredDimension(
                resolveSize((int) Math.ceil(width) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) Math.ceil(height) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageSize <= 1) {
            return;
        }
        float contentWidth = 2 * mNormalRadius * (mPageSize - 1) + 2 * mCheckedRadius + mGap * (mPageSize - 1);
        float left = getPaddingLeft() + Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < mPageSize; i++) {
            boolean checked = i == mCurrentPosition;
            float radius = checked ? mCheckedRadius : mNormalRadius;
            mPaint.setColor(checked ? mCheckedColor : mNormalColor);
            if (mStyle == STYLE_CIRCLE) {
                canvas.drawCircle(left + radius, centerY, radius, mPaint);
            } else {
                float half = dotHeight() / 2;
                mRect.set(left, centerY - half, left + 2 * radius, centerY + half);
                canvas.drawRoundRect(mRect, half, half, mPaint);
            }
            left += 2 * radius + mGap;
        }
    }
}
