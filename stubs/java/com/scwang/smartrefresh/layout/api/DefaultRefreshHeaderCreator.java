// Stand-in for SmartRefreshLayout 1.x's api.DefaultRefreshHeaderCreator: makes the header of every
// SmartRefreshLayout that is not given one.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

public interface DefaultRefreshHeaderCreator {
    RefreshHeader createRefreshHeader(Context context, RefreshLayout layout);
}
