/*
 * Shows a paged, pull-to-refresh list of activities and opens a dialog for whichever item is
 * tapped. The view model fetches each page using the shared mPageInfo cursor. The BaseActivity
 * callbacks httpLoading, httpSuccess and httpFailure then drive the spinner, fill the adapter and
 * set the load-more state, ignoring any request type other than GetActivity. Items whose redirect
 * link contains "BindAccount" get an account-binding dialog. All other items copy a command string
 * to the clipboard and show a dialog that can open the link.
 */
package com.pelvarel.vpn.act

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.pelvarel.vpn.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.PageInfo
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.Activity_
import com.galdalio.clash.net.http.entity.GetActivityRsp
import com.galdalio.clash.listener.MyAdapterListener
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.pelvarel.vpn.view.adapter.GetActivityAdapter
import com.galdalio.clash.act.BandPhoneActivity
import com.galdalio.clash.view.dialog.DialogBandChoose
import com.tencent.mmkv.MMKV

/**
 * Every view, the adapter and the view model are lateinit, so initView must run before initData,
 * and both must run before onStart triggers the first refresh.
 */
class ActivityPageActivity : BaseActivity() {

    private lateinit var IvBack: AppCompatImageView
    private lateinit var RVActivity: RecyclerView
    private lateinit var activityAtyVM: ActivityAtyVM
    private lateinit var getActivityAdapter: GetActivityAdapter
    private lateinit var swipeLayout: SwipeRefreshLayout

    /**
     * This is the paging cursor shared by refresh, loadMore and all three HTTP callbacks, which
     * check isFirstPage to decide between replacing and appending items.
     */
    private val mPageInfo = PageInfo()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page_layout)
        // initView must come first because initAdapter assigns RVActivity.adapter and
        // initRefreshLayout uses swipeLayout.
        initView()
        initData()
    }

    private fun initData() {
        activityAtyVM = ViewModelProvider(this)[ActivityAtyVM::class.java]
        observe(this, activityAtyVM)
        // The adapter has to exist before initLoadMore and refresh touch its loadMoreModule.
        initAdapter()
        initRefreshLayout()
        initLoadMore()
    }

    private fun initView() {
        val layout = findViewById<ConstraintLayout>(R.id.clTitle)
        val statusBarHeight = Utils.getStatusBarHeight(this)
        // This pushes the title bar down by the status bar height so it does not sit under the
        // status bar.
        Utils.setLayoutMargins(layout!!, 0, statusBarHeight, 0, 0)
        swipeLayout = findViewById(R.id.swipeLayout)
        RVActivity = findViewById(R.id.RVActivity)
        RVActivity.layoutManager = LinearLayoutManager(this)

        IvBack = findViewById(R.id.IvBack)
        IvBack.setOnClickListener {
            finish()
        }
    }

    private fun initRefreshLayout() {
        swipeLayout.setColorSchemeResources(R.color.orange_FF7800)
        swipeLayout.setOnRefreshListener { refresh() }
    }

    private fun refresh() {
        // Load-more is switched off while the cursor is reset, so a scroll cannot fire loadMore
        // mid-refresh. httpSuccess switches it back on.
        getActivityAdapter.loadMoreModule.isEnableLoadMore = false
        mPageInfo.reset()
        loadMore()
    }

    private fun loadMore() {
        activityAtyVM.getActivity(mPageInfo)
    }

    private fun initLoadMore() {
        getActivityAdapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
        getActivityAdapter.loadMoreModule.isAutoLoadMore = true
        // With this false, a first page too short to fill the screen does not trigger an extra
        // request on its own.
        getActivityAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    private fun initAdapter() {
        getActivityAdapter = GetActivityAdapter(R.layout.activity_item_layout,
            object : MyAdapterListener {
                override fun onMyItemChildClickListener(itemBean: Activity_) {
                    // The redirect link is read as empty when null, so a null link always takes
                    // the normal activity path.
                    if (itemBean.redirectLink.orEmpty().contains("BindAccount"))
                        showBindAccDialog(itemBean)
                    else
                        showActDialog(itemBean)
                }

            }).apply {
            animationEnable = true
        }
        RVActivity.adapter = getActivityAdapter
    }

    //普通活动：复制口令并弹出活动对话框
    private fun showActDialog(bean: Activity_){
        // A missing stored command becomes an empty string, in which case only the LeadMembers
        // prefix is copied.
        val userCommand = MMKV.defaultMMKV().decodeString("userCommand", "")!!
        val copyCommand = resources.getString(R.string.LeadMembers) + userCommand
        // The copy happens as soon as the dialog opens, before the user presses any button.
        copyToClipboard(copyCommand)
        val dialog = MaterialDialog(this)
        // The dialog is not cancelable, so it closes only through the two buttons wired below.
        dialog.cancelable(false)
            .cornerRadius(null, R.dimen.dp_10)
        dialog.customView(R.layout.activity_dialog_layout, noVerticalPadding = true)
        dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish)
            .setOnClickListener {
                goLink(bean.redirectLink.orEmpty())
                dialog.dismiss()
            }
        dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_cancle)
            .setOnClickListener {
                dialog.dismiss()
            }

        dialog.getCustomView().findViewById<TextView>(R.id.act_dia_title)
            .text = bean.title
        dialog.getCustomView().findViewById<TextView>(R.id.tv_act_info)
            .text = bean.content
        //跳转连接
        dialog.getCustomView().findViewById<TextView>(R.id.tv_act_tz)
            .text =resources.getString(R.string.JumpLink)+bean.redirectLink
        //口令复制
        val mCommand  = dialog.getCustomView().findViewById<TextView>(R.id.tv_act_com)
        val command = resources.getString(R.string.command)
        val copySend = resources.getString(R.string.copySend)
        // The displayed text wraps the same copyCommand that was just placed on the clipboard.
        mCommand.text = command+copyCommand+copySend

        dialog.show()
    }

    private fun goLink(url: String) {
        // The string is parsed as a URI and handed to whichever app handles ACTION_VIEW for it.
        val uri: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        startActivity(intent)
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip carries the fixed label "label". A toast with the copySend text confirms the
        // copy.
        val clip = ClipData.newPlainText("label", text)
        clipboard.setPrimaryClip(clip)
        val copySend = resources.getString(R.string.copySend)
        RxToast.info(copySend)
    }

    private fun showBindAccDialog(bean: Activity_) {
        val rememberName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        //账号已是邮箱或手机号时只提示，不弹出绑定对话框
        if (Utils.isEmail(rememberName) || Utils.isPhoneNumber(rememberName)){
            val bindingAgi = resources.getString(R.string.bindingAgi)
            RxToast.info(bindingAgi)
            return
        }
        val dialog = MaterialDialog(this)
        dialog.cancelable(false)
            .cornerRadius(null, R.dimen.dp_10)
        dialog.customView(R.layout.act_dialog_layout, noVerticalPadding = true)
        val bind = dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish)
        // The confirm button from the shared dialog layout is relabelled to bind. Pressing it
        // opens the choice dialog and then dismisses this one.
        bind.text = resources.getString(R.string.binding)
        bind.setOnClickListener {
            showBingDialogChoose()
            dialog.dismiss()
        }
        dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_cancle)
            .setOnClickListener {
                dialog.dismiss()
            }

        dialog.getCustomView().findViewById<TextView>(R.id.act_dia_title)
            .text = bean.title
        dialog.getCustomView().findViewById<TextView>(R.id.tv_act_info)
            .text = bean.content
        //跳转连接
        dialog.getCustomView().findViewById<TextView>(R.id.tv_act_tz)
            .visibility = View.GONE
        //口令复制
        dialog.getCustomView().findViewById<TextView>(R.id.tv_act_com)
            .visibility = View.GONE

        dialog.show()
    }
    //显示绑定账户选择
    private fun showBingDialogChoose() {
        val dialog = DialogBandChoose(this)
        dialog.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener {
            override fun onBandClick(isPhone: Boolean) {
                // The user's phone-or-email choice is passed to BandPhoneActivity as the boolean
                // extra "isPhone".
                val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                intent.putExtra("isPhone",isPhone)
                startActivity(intent)
            }
        })
        dialog.show()
    }

    override fun onStart() {
        super.onStart()
        // Refresh runs on every onStart, so the list reloads from the first page each time the
        // screen comes back into view.
        refresh()
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        // 请求开始
        if (httpStatus.reqType == HttpReqType.GetActivity) {
            // The spinner appears only for first-page requests, so later load-more calls use the
            // adapter's own footer instead.
            if (mPageInfo.isFirstPage())
                swipeLayout.isRefreshing = true
        }
    }

    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        // 请求结束
        if (httpStatus.reqType == HttpReqType.GetActivity) {
            if (mPageInfo.isFirstPage())
                swipeLayout.isRefreshing = false

            // This undoes the disable in refresh, whatever the response turns out to be.
            getActivityAdapter.loadMoreModule.isEnableLoadMore = true

            val response = httpStatus.rsp
            if (response is GetActivityRsp) {
                if (response.code == 200) {
                    if (response.data != null) {
                        val activities = response.data.data.list
                        if (activities.isNotEmpty()) {
                            if (mPageInfo.isFirstPage()) {
                                // On the first page setList replaces the old rows. On later pages
                                // addData appends to them.
                                getActivityAdapter.setList(activities)
                            } else {
                                getActivityAdapter.addData(activities)
                            }
                            // The cursor advances only after a non-empty page, so an empty or
                            // failed request asks for the same page again next time.
                            mPageInfo.nextPage()
                            // A short page ends paging. For example, 3 items calls
                            // loadMoreEnd(false) and no further requests follow. A page of 5 or
                            // more calls loadMoreComplete, so scrolling to the bottom fetches the
                            // next page.
                            if (activities.size < 5) {
                                getActivityAdapter.loadMoreModule.loadMoreEnd(false)
                            } else {
                                getActivityAdapter.loadMoreModule.loadMoreComplete()
                            }
                        } else {
                            // This branch also runs when a later page comes back empty, and paging
                            // stops there too.
                            getActivityAdapter.isUseEmpty = true
                            getActivityAdapter.setEmptyView(R.layout.empty_layout)
                            getActivityAdapter.loadMoreModule.loadMoreEnd(false)
                        }
                    } else {
                        // A 200 response with null data neither advances the cursor nor ends
                        // paging.
                        getActivityAdapter.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    // Any code other than 200 is shown as the code followed by the message. The
                    // footer is then marked failed, so the same page can be retried.
                    RxToast.error(response.code.toString() + response.message)
                    getActivityAdapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        // 请求失败
        if (httpStatus.reqType == HttpReqType.GetActivity) {
            if (mPageInfo.isFirstPage())
                // A transport failure mirrors the non-200 case: it stops the spinner for the first
                // page, shows a generic error toast and marks load-more as failed.
                swipeLayout.isRefreshing = false

            val getActivityError = resources.getString(R.string.getActivityError)
            RxToast.error(getActivityError)
            getActivityAdapter.loadMoreModule.loadMoreFail()
        }
    }

}
