// Stand-in for SmartRefreshLayout 1.x's constant.RefreshState: the states a SmartRefreshLayout goes
// through, passed to its header and footer so they can show the matching text.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    None,
    PullDownToRefresh, ReleaseToRefresh, Refreshing, RefreshFinish,
    PullUpToLoad, ReleaseToLoad, Loading, LoadFinish
}
