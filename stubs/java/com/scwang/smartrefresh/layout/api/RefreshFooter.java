// Stand-in for SmartRefreshLayout 1.x's api.RefreshFooter: the view shown below the content while
// it is pulled up or loading more.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface RefreshFooter {

    View getView();

    void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState);

    /** Shows (or clears) the "no more data" text. */
    void setNoMoreData(boolean noMoreData);
}
