// Stand-in for SmartRefreshLayout 1.x's listener.OnLoadMoreListener: called when the user pulls the
// content up past its end, or scrolls to the end with auto load more on.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}
