// Stand-in for SmartRefreshLayout 1.x's footer.ClassicsFooter: the classic footer, an arrow and a
// text telling to pull / release, then a spinner while loading, or "no more data" once told so.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.AttributeSet;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.InternalClassics;

public class ClassicsFooter extends InternalClassics<ClassicsFooter> implements RefreshFooter {

    public static String REFRESH_FOOTER_PULLING = "上拉加载更多";
    public static String REFRESH_FOOTER_RELEASE = "释放立即加载";
    public static String REFRESH_FOOTER_LOADING = "正在加载...";
    public static String REFRESH_FOOTER_FINISH = "加载完成";
    public static String REFRESH_FOOTER_NOTHING = "没有更多数据了";

    private boolean mNoMoreData = false;

    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        show(REFRESH_FOOTER_PULLING, "↑", false);
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        if (noMoreData) {
            show(REFRESH_FOOTER_NOTHING, null, false);
        } else {
            show(REFRESH_FOOTER_PULLING, "↑", false);
        }
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        if (mNoMoreData) {
            show(REFRESH_FOOTER_NOTHING, null, false);
            return;
        }
        switch (newState) {
            case ReleaseToLoad:
                // The arrow here is a text glyph swapped between ↑ and ↓, while the library's
                // classic footer shows an arrow image that it turns by animating its rotation.
                show(REFRESH_FOOTER_RELEASE, "↓", false);
                break;
            case Loading:
                show(REFRESH_FOOTER_LOADING, null, true);
                break;
            case LoadFinish:
                show(REFRESH_FOOTER_FINISH, null, false);
                break;
            case None:
            case PullUpToLoad:
                show(REFRESH_FOOTER_PULLING, "↑", false);
                break;
            default:
                break;
        }
    }
}
