// Stand-in for SmartRefreshLayout 1.x's header.ClassicsHeader: the classic header, an arrow and a
// text telling to pull / release, then a spinner while refreshing and "done" at the end.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.InternalClassics;

public class ClassicsHeader extends InternalClassics<ClassicsHeader> implements RefreshHeader {

    public static String REFRESH_HEADER_PULLING = "下拉可以刷新";
    public static String REFRESH_HEADER_RELEASE = "释放立即刷新";
    public static String REFRESH_HEADER_REFRESHING = "正在刷新...";
    public static String REFRESH_HEADER_FINISH = "刷新完成";

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub shows only the title, unlike the library's classic header, which by default
        // adds a second line with the time of the last refresh.
        show(REFRESH_HEADER_PULLING, "↓", false);
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        switch (newState) {
            case ReleaseToRefresh:
                show(REFRESH_HEADER_RELEASE, "↑", false);
                break;
            case Refreshing:
                show(REFRESH_HEADER_REFRESHING, null, true);
                break;
            case RefreshFinish:
                show(REFRESH_HEADER_FINISH, null, false);
                break;
            case None:
            case PullDownToRefresh:
                show(REFRESH_HEADER_PULLING, "↓", false);
                break;
            default:
                break;
        }
    }
}
