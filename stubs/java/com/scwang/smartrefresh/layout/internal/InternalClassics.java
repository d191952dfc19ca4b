// Stand-in for SmartRefreshLayout 1.x's internal.InternalClassics: the shared body of the classic
// header and footer, a centred row of an arrow (or a spinner while working) and a state text.
package com.scwang.smartrefresh.layout.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class InternalClassics<T extends InternalClassics<T>> extends LinearLayout {

    private static final int TEXT_COLOR = 0xFF666666;

    protected final TextView mArrowView;
    protected final ProgressBar mProgressView;
    protected final TextView mTitleText;

    public InternalClassics(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dp(60f));

        mArrowView = new TextView(context);
        mArrowView.setTextColor(TEXT_COLOR);
        mArrowView.setGravity(Gravity.CENTER);
        mArrowView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
        addView(mArrowView, new LayoutParams(dp(20f), dp(20f)));

        mProgressView = new ProgressBar(context);
        mProgressView.setIndeterminate(true);
        mProgressView.setVisibility(GONE);
        addView(mProgressView, new LayoutParams(dp(20f), dp(20f)));

        mTitleText = new TextView(context);
        mTitleText.setTextColor(TEXT_COLOR);
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = dp(10f);
        addView(mTitleText, titleParams);
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    /** Title text size in sp. */
    public T setTextSizeTitle(float size) {
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return self();
    }

    /** Size of the arrow and the spinner, in dp. */
    public T setDrawableSize(float size) {
        int px = dp(size);
        mArrowView.getLayoutParams().width = px;
        mArrowView.getLayoutParams().height = px;
        mArrowView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        mProgressView.getLayoutParams().width = px;
        mProgressView.getLayoutParams().height = px;
        requestLayout();
        return self();
    }

    public View getView() {
        return this;
    }

    /** Shows the title with an arrow pointing up or down, or with the spinner, or alone. */
    protected void show(String title, String arrow, boolean working) {
        mTitleText.setText(title);
        mArrowView.setText(arrow);
        mArrowView.setVisibility(arrow == null || working ? GONE : VISIBLE);
        mProgressView.setVisibility(working ? VISIBLE : GONE);
    }

    protected int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
