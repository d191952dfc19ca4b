// Stand-in for the zhpan BannerViewPager library's BannerViewPager: a banner that pages sideways
// through its data (a horizontal RecyclerView that snaps one page at a time) with an IndicatorView
// of dots under it (its own, or one given with setIndicatorView), and that turns the page by itself
// every few seconds when auto play is on (paused while touched, while detached, and while the
// lifecycle given with setLifecycleRegistry is paused).
package com.zhpan.bannerview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zhpan.indicator.IndicatorView;

import java.util.List;

public class BannerViewPager<T, VH extends BaseViewHolder<T>> extends FrameLayout {

    private static final long INTERVAL = 3000L;

    private final RecyclerView mRecyclerView;
    private final LinearLayoutManager mLayoutManager;
    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();
    private final IndicatorView mInnerIndicator;
    private IndicatorView mIndicatorView;
    private BaseBannerAdapter<T, VH> mAdapter;

    private boolean mAutoPlay = false;
    private boolean mLooping = false;
    private int mCurrentPosition = 0;

    private int mIndicatorStyle = IndicatorView.STYLE_CIRCLE;
    private Integer mSliderGap;
    private Integer mNormalRadius;
    private Integer mCheckedRadius;
    private Integer mNormalColor;
    private Integer mCheckedColor;

    private final Runnable mLoopRunnable = new Runnable() {
        @Override
        public void run() {
            mLooping = false;
            int size = pageCount();
            if (mAutoPlay && size > 1) {
                // After the last page the modulo gives 0, so this smooth-scrolls back across all
                // pages to the first, whereas the library's banner, with looping on as by default,
                // keeps moving forward onto a repeat of the first page.
                mRecyclerView.smoothScrollToPosition((mCurrentPosition + 1) % size);
                startLoop();
            }
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRecyclerView = new RecyclerView(context);
        mLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mSnapHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateCurrentPage();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateCurrentPage();
                }
            }
        });
        addView(mRecyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mInnerIndicator = new IndicatorView(context);
        LayoutParams indicatorParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f,
                getResources().getDisplayMetrics());
        addView(mInnerIndicator, indicatorParams);
        mIndicatorView = mInnerIndicator;
    }

    // ---- settings ----

    public BannerViewPager<T, VH> setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
        if (autoPlay) {
            startLoop();
        } else {
            stopLoop();
        }
        return this;
    }

    public BannerViewPager<T, VH> setAdapter(BaseBannerAdapter<T, VH> adapter) {
        mAdapter = adapter;
        return this;
    }

    /** Stops auto play while the lifecycle is paused, and for good when it is destroyed. */
    public BannerViewPager<T, VH> setLifecycleRegistry(final Lifecycle lifecycle) {
        lifecycle.addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_RESUME) {
                    startLoop();
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    stopLoop();
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    stopLoop();
                    lifecycle.removeObserver(this);
                }
            }
        });
        return this;
    }

    /** Draws the dots on this view instead of on the banner's own indicator, which is removed. */
    public BannerViewPager<T, VH> setIndicatorView(IndicatorView indicatorView) {
        if (indicatorView == null || indicatorView == mIndicatorView) {
            return this;
        }
        removeView(mInnerIndicator);
        mIndicatorView = indicatorView;
        applyIndicatorSettings();
        return this;
    }

    /** Visibility of the banner's own indicator. */
    public BannerViewPager<T, VH> setIndicatorVisibility(int visibility) {
        mInnerIndicator.setVisibility(visibility);
        return this;
    }

    /** 0 dots, 2 short bars, 4 round bars. */
    public BannerViewPager<T, VH> setIndicatorStyle(int style) {
        mIndicatorStyle = style;
        applyIndicatorSettings();
        return this;
    }

    /** Accepted for the callers; the checked dot moves to the new page without a slide animation. */
    public BannerViewPager<T, VH> setIndicatorSlideMode(int slideMode) {
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorSliderGap(int gap) {
        mSliderGap = gap;
        applyIndicatorSettings();
        return this;
    }

    /** Half widths in px of the other pages' dots and of the current page's. */
    public BannerViewPager<T, VH> setIndicatorSliderRadius(int normalRadius, int checkedRadius) {
        mNormalRadius = normalRadius;
        mCheckedRadius = checkedRadius;
        applyIndicatorSettings();
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorSliderColor(int normalColor, int checkedColor) {
        mNormalColor = normalColor;
        mCheckedColor = checkedColor;
        applyIndicatorSettings();
        return this;
    }

    private void applyIndicatorSettings() {
        mIndicatorView.setIndicatorStyle(mIndicatorStyle);
        if (mSliderGap != null) {
            mIndicatorView.setSliderGap(mSliderGap);
        }
        if (mNormalRadius != null) {
            mIndicatorView.setSliderRadius(mNormalRadius, mCheckedRadius);
        }
        if (mNormalColor != null) {
            mIndicatorView.setSliderColor(mNormalColor, mCheckedColor);
        }
        mIndicatorView.setPageSize(pageCount());
        mIndicatorView.onPageSelected(mCurrentPosition);
    }

    // ---- data ----

    /** Puts the adapter on the pager; call after the settings. */
    public void create() {
        if (mAdapter == null) {
            throw new IllegalStateException("setAdapter must be called before create");
        }
        mRecyclerView.setAdapter(mAdapter);
        applyIndicatorSettings();
        startLoop();
    }

    /** Shows these pages from the first one. */
    public void refreshData(List<? extends T> list) {
        if (mAdapter == null) {
            return;
        }
        stopLoop();
        mAdapter.setData(list);
        mCurrentPosition = 0;
        mRecyclerView.scrollToPosition(0);
        mIndicatorView.setPageSize(pageCount());
        mIndicatorView.onPageSelected(0);
        startLoop();
    }

    public List<T> getData() {
        return mAdapter == null ? null : mAdapter.getData();
    }

    public int getCurrentItem() {
        return mCurrentPosition;
    }

    private int pageCount() {
        return mAdapter == null ? 0 : mAdapter.getItemCount();
    }

    private void updateCurrentPage() {
        View snapView = mSnapHelper.findSnapView(mLayoutManager);
        if (snapView == null) {
            return;
        }
        int position = mLayoutManager.getPosition(snapView);
        if (position != RecyclerView.NO_POSITION && position != mCurrentPosition) {
            mCurrentPosition = position;
            mIndicatorView.onPageSelected(position);
        }
    }

    // ---- auto play ----

    private void startLoop() {
        if (mAutoPlay && !mLooping && pageCount() > 1 && isAttachedToWindow()) {
            mLooping = true;
            postDelayed(mLoopRunnable, INTERVAL);
        }
    }

    private void stopLoop() {
        removeCallbacks(mLoopRunnable);
        mLooping = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            stopLoop();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startLoop();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoop();
        super.onDetachedFromWindow();
    }
}
