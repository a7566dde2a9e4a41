/*
 * Shows the account's orders page by page through AccelerateViewModel. onCreate asks for page 1,
 * and the adapter's load-more listener asks for whatever page pageInfo holds next. Both answers
 * come back through httpSuccess or httpFailure, which fill the list and tell the load-more module
 * how the page ended. Only a good answer moves pageInfo forward, so a failed page is asked for
 * again on the next load-more.
 */
package com.galdalio.clash.act

import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.fragment.AccelerateViewModel
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.ExpensesRecordAdapter

/** The account's orders, five a page, the next page loaded as the list reaches its end. */
class ExpensesRecordActivity : BaseActivity() {

    /** The page asked for next. */
    class PageInfo {
        var page = 1
    }

    private val pageInfo = PageInfo()
    private val adapter = ExpensesRecordAdapter()
    private lateinit var viewModel: AccelerateViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expenses_record)
        findViewById<AppCompatImageView>(R.id.aiBack).setOnClickListener { finish() }
        val rv = findViewById<RecyclerView>(R.id.rvExpensesRecord)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        viewModel = ViewModelProvider(this).get(AccelerateViewModel::class.java)
        observe(this, viewModel)
        // The listener passes the same pageInfo object, so it always asks for the page after the
        // last one that loaded.
        adapter.loadMoreModule.setOnLoadMoreListener { viewModel.getExpensesRecord(pageInfo) }
        viewModel.getExpensesRecord(pageInfo)
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        // The view model can report other request types to this screen; only EXPENSES_RECORD
        // answers are handled here.
        if (httpStatus.reqType != HttpReqType.EXPENSES_RECORD) return
        val rsp = httpStatus.rsp as ExpensesRecordRsp
        // Any code but "1000" counts as a failed page. The toast shows the message, or the code
        // when there is no message.
        if (rsp.code != "1000") {
            adapter.loadMoreModule.loadMoreFail()
            RxToast.error(rsp.message ?: rsp.code)
            return
        }
        // A null data list is treated as an empty page.
        val list = rsp.data.orEmpty()
        // Page 1 replaces whatever the adapter held, and later pages are appended to it.
        if (pageInfo.page == 1) adapter.setList(list) else adapter.addData(list)
        // With 12 orders the pages hold 5, 5 and 2, and the short third page ends loading. With
        // exactly 10 orders a third, empty page ends it.
        pageInfo.page++
        // A page shorter than five is the last one.
        if (list.size < 5) adapter.loadMoreModule.loadMoreEnd() else adapter.loadMoreModule.loadMoreComplete()
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        super.httpFailure(httpStatus)
        if (httpStatus.reqType != HttpReqType.EXPENSES_RECORD) return
        // Marking the load as failed lets the user retry the same page, because page was not
        // advanced.
        adapter.loadMoreModule.loadMoreFail()
        RxToast.error(getString(R.string.DataError))
    }
}
