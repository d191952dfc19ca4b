/*
 * Checks two shared-library rules outside any screen. A small PageModel subclass answers each page
 * from a map and records the thread of each request, while a stub IRefreshView records only which
 * spinners were ended; the test then steps through a first page, a failed load-more, a failed
 * refresh and an empty refresh. A second test logs in, makes a call while the stub server fails
 * and checks that the UUID RetrofitUtils stored stays the same.
 */
package com.priririx.dapei

import android.os.Looper
import com.priririx.dapei.activity.login.LoginModel
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer
import tech.pririnor.common.iview.IRefreshView
import tech.pririnor.common.model.PageModel
import tech.pririnor.common.util.RetrofitUtils

/** The common library's paging and transport rules that the app's lists and calls rest on. */
@RunWith(AppTestRunner::class)
class CommonLibraryTest {

    /** A page model over answers set per page, as the coupon and group-buy lists page their server's. */
    private class Pages : PageModel<String, String>() {
        /**
         * Answers keyed by page number; getValue throws for a page the test did not set.
         */
        val answers = mutableMapOf<Int, Observable<Pair<String, List<String>?>>>()
        /**
         * One entry per requestList call, true when it ran on the main looper.
         */
        val askedOnMain = mutableListOf<Boolean>()
        override fun requestList(tab: Int, page: Int): Observable<Pair<String, List<String>?>> {
            askedOnMain += Looper.myLooper() == Looper.getMainLooper()
            return answers.getValue(page)
        }
    }

    /**
     * Records only whether the model ended a refresh or a load-more; the listeners and load-more
     * switch are ignored.
     */
    private class Spinner : IRefreshView {
        var refreshing = false
        var loading = false
        override fun setOnRefreshListener(listener: () -> Unit) {}
        override fun setOnLoadMoreListener(listener: () -> Unit) {}
        override fun iEnableLoadMore(enable: Boolean) {}
        override fun iFinishRefresh() { refreshing = false }
        override fun iFinishLoadMore() { loading = false }
    }

    @Test
    fun pagesAreAskedOnTheMainThreadAFailedPageStopsItsSpinnerAndAnEmptyRefreshClearsTheRows() {
        val model = Pages().apply { pageSize = 2; refreshView = Spinner() }
        val spinner = model.refreshView as Spinner
        model.answers[0] = Observable.just("ok" to listOf("a", "b"))
        model.answers[1] = Observable.error(IOException("offline"))
        // Setting the tab position leads to page 0 being requested, whose two rows then show.
        model.currentTabPosition = 0
        waitFor { model.currentTabListDataLiveData.value == listOf("a", "b") }

        // Page 1 errors: the spinner set by hand must end and no crash may be recorded.
        spinner.loading = true
        model.loadMorePageDatas()
        assertEquals(false, spinner.loading)
        assertEquals(emptyList<Throwable>(), crashes.toList())

        // A pair with null rows stands for a refresh the server turned down.
        model.answers[0] = Observable.just("failed" to null) // a failed refresh keeps what is shown
        model.refreshPageDatas()
        idle(100)
        assertEquals(listOf("a", "b"), model.currentTabListDataLiveData.value)
        model.answers[0] = Observable.just("ok" to emptyList())
        model.refreshPageDatas()
        waitFor { model.currentTabListDataLiveData.value!!.isEmpty() }
        // Four requests: page 0, the failed page 1 and two refreshes, each made on the main
        // thread.
        assertEquals(listOf(true, true, true, true), model.askedOnMain)
    }

    @Test
    fun anAnswerWithoutADpUuidKeepsTheStoredOne() {
        val app = RuntimeEnvironment.getApplication()
        logIn("13800040009")
        val uuid = RetrofitUtils.getUUID(app)
        assertTrue(uuid.isNotEmpty())
        StubServer.failing("")
        // blockingFirst waits for the call to finish before failures are switched off again.
        LoginModel().sendSms("13800040009").blockingFirst()
        StubServer.failing()
        assertEquals(uuid, RetrofitUtils.getUUID(app))
    }
}
