/*
 * Shows a recharge screen that loads a plan list and then lets the user pick a plan and a payment
 * channel. On creation it reads the saved username, token and user id from MMKV and asks
 * RechargeViewModel for the plan list; swipe-to-refresh sends the same request again. The view
 * model reports each request through the BaseActivity callbacks httpLoading, httpSuccess and
 * httpFailure, which switch on HttpReqType to show or hide one shared loading dialog, toast errors
 * or act on the response. A successful plan list fills the RecyclerView, and tapping a row records
 * selectedGrade and puts its price on the button. A successful PAY response opens a dialog of
 * payment channels whose icons call viewModel.orderPayment, and a CHECK_LOGIN response stores the
 * new expiry fields in MMKV.
 */
package com.pelvarel.vpn.act

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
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
import com.galdalio.clash.act.BandPhoneActivity
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.fragment.recharge.RechargeViewModel
import com.pelvarel.vpn.fragment.recharge.adapter.RechargeListAdapter
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.PayType
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.Trade
import com.galdalio.clash.util.ActivityCollector
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogBandChoose
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

import java.text.DecimalFormat

/**
 * The HTTP callbacks read lateinit views such as SlRecharge, so onCreate has to run initView
 * before initData; reading a lateinit field before it is assigned throws.
 */
class RechargeActivity : BaseActivity() {
    private lateinit var viewModel: RechargeViewModel
    private lateinit var IVBack: AppCompatImageView
    private lateinit var SlRecharge: SwipeRefreshLayout
    private lateinit var RVRecharge: RecyclerView
    private lateinit var RechargeBT: TextView
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    /**
     * Set by the list click handler and stays null until a row is tapped.
     */
    private var selectedGrade: Grade? = null
    /**
     * These hold the last bind-account and pay-result dialogs once they are shown; they are
     * assigned on show and not cleared on dismiss.
     */
    var checkBindAccountDia: MaterialDialog? = null
    var checkPayResultDia:MaterialDialog?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because every findViewById there searches this
        // content view.
        setContentView(R.layout.recharge_activity_layout)
        initView()
        initData()
    }

    private fun initData() {
        // The provider is scoped to this activity, so the same view model instance survives
        // configuration changes.
        viewModel = ViewModelProvider(this)[RechargeViewModel::class.java]
        // Username and token have an empty default, but user_id is read without one, so the !! on
        // that line throws if decodeString returns null.
        val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        // The result does not come back here; it arrives later through httpLoading, httpSuccess or
        // httpFailure with reqType GET_RECHARGE_INFO.
        viewModel.getPhRechargeInfo(userName, phToken, userId)
        observe(this, viewModel)
    }

    private fun initView() {
        val clTitle = findViewById<ConstraintLayout>(R.id.clTitle)
        val statusBarHeight = Utils.getStatusBarHeight(this)
        // Adds a top margin equal to the status bar height so the title bar is drawn below the
        // status bar.
        Utils.setLayoutMargins(clTitle, 0, statusBarHeight, 0, 0)
        IVBack = findViewById(R.id.IVBack)
        SlRecharge = findViewById(R.id.SlRecharge)
        RVRecharge = findViewById(R.id.RVRecharge)
        RechargeBT = findViewById(R.id.RechargeBT)
        IVBack.setOnClickListener() {
            // This matches onBackPressed. Every collected activity except NewMainActivity is
            // finished, and the main page is asked to check backup payment instead.
            for (activity in ActivityCollector.getActivities()) {
                if (activity is NewMainActivity){
                    Log.i("RechargeActivity","activity:::"+activity)
                    activity.goBackupRechargeWeb()
                }else{
                    activity.finish()
                }
            }
            finish()
        }

        //设置下拉刷新颜色
        SlRecharge.setColorSchemeColors(Color.rgb(47, 223, 189))
        //下拉刷新时重新请求充值续费信息
        SlRecharge.setOnRefreshListener() {
            // The stored credentials are read again on every pull, so a token saved after onCreate
            // is used. The spinner is switched on in httpLoading and off in httpSuccess or
            // httpFailure.
            val userName =
                MMKV.defaultMMKV().decodeString("remember_username", "")!!
            val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
            val userId = MMKV.defaultMMKV().decodeString("user_id")!!
            viewModel.getPhRechargeInfo(userName, phToken, userId)
        }
        RechargeBT.setOnClickListener() {
        }
    }

    /**
     * GET_RECHARGE_INFO drives the swipe spinner rather than the dialog. The payment-related types
     * all reuse the same non-cancelable loading dialog and only change its text. Types not listed
     * show nothing.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息")
                SlRecharge.isRefreshing = true
            }
            //支付提交订单
            HttpReqType.PAY -> {
                Logger.d("支付获取订单号")
                val generatingOrder =
                    resources.getString(R.string.GeneratingOrder)
                showLoadingDialog(generatingOrder)
            }
            //支付宝支付
            HttpReqType.APP_ALI_PAY -> {
                Logger.d("RechargeFragment：支付宝支付")
                val requestingPayment =
                    resources.getString(R.string.RequestingPayment)
                showLoadingDialog(requestingPayment)
            }
            //纯点卡支付
            HttpReqType.PURE_POINT_CARD_PAYMENT -> {
                Logger.d("纯点卡支付")
                val paymentIn =
                    resources.getString(R.string.PaymentIn)
                showLoadingDialog(paymentIn)
            }
            // 获取第三方扫码支付二维码
            HttpReqType.QRPAY->{
                val generatingOrder =
                    resources.getString(R.string.GeneratingOrder)
                showLoadingDialog(generatingOrder)
            }
            // 查询第三方扫码支付状态
            HttpReqType.QRPAYSTATU->{
                val queryingPaymentResults =
                    resources.getString(R.string.QueryingPaymentResult)
                showLoadingDialog(queryingPaymentResults)
            }
            // Web payment queries show the same text as the QR status query.
            HttpReqType.WEBPAYQUERY->{
                val queryingPaymentResults =
                    resources.getString(R.string.QueryingPaymentResult)
                showLoadingDialog(queryingPaymentResults)
            }
            else -> {}
        }
    }

    /**
     * Each branch casts rsp to the response class of its request type, so a mismatched object
     * would throw ClassCastException. For PayRsp and RechargeInfoRsp the code "1000" means
     * success. Any other code is toasted as "code:message", or as localized text plus the code in
     * full-width brackets when the message is blank; for example, code "2001" with an empty
     * message becomes the FailedRechargeList text followed by （2001）.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息请求成功")
                // The spinner is stopped before the code check, so it also stops when the server
                // reports an error.
                SlRecharge.isRefreshing = false
                val rechargeInfo = httpStatus.rsp as RechargeInfoRsp
                if (rechargeInfo.code != "1000") {
                    val errorMsg =
                        if (!rechargeInfo.message.isNullOrBlank()) rechargeInfo.code + ":" + rechargeInfo.message
                        else resources.getString(R.string.FailedRechargeList) + "（" + rechargeInfo.code + "）"
                    RxToast.error(errorMsg)
                    return
                }
                rechargeInfo.data?.apply {
                    val grade = this.grade
                    // A null or empty grade list skips initAdapter, which leaves whatever adapter
                    // the list already had on screen.
                    if (grade != null && grade.size > 0) {
                        initAdapter(grade)
                    }
                }
            }
            HttpReqType.PAY -> {
                // The dialog is hidden first so it is also gone on the early return for an error
                // code.
                hideLoadingDialog()
                Logger.d("生成订单请求成功")
                val payRsp = httpStatus.rsp as PayRsp
                if (payRsp.code != "1000") {
                    val errorMsg =
                        if (!payRsp.message.isNullOrBlank()) payRsp.code + ":" + payRsp.message
                        else resources.getString(R.string.OrderGenerationFailed) + "（" + payRsp.code + "）"
                    RxToast.error(errorMsg)
                    return
                }
                // toString turns a missing data or payUrl into the text "null"; the value is only
                // logged.
                val payUrl=payRsp.data?.payUrl.toString()
                // The channel picker opens only when the response carries trade data.
                payRsp.data?.let { orderPayment(it) }
                Logger.e("支付url：$payUrl")
            }

            //app支付宝支付
            HttpReqType.APP_ALI_PAY -> {
                val alipayInfo = httpStatus.rsp as PayRsp

                if (alipayInfo.code != "1000") {
                    val errorMsg =
                        if (!alipayInfo.message.isNullOrBlank()) alipayInfo.code + ":" + alipayInfo.message
                        else resources.getString(R.string.OrderGenerationFailed) + "（" + alipayInfo.code + "）"
                    RxToast.error(errorMsg)
                    return
                }
                alipayInfo.data?.let {
                    // ACTION_VIEW hands payUrl to whichever installed app or browser handles that
                    // URI.
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(it.payUrl))
                    )
                }
            }

            // 获取第三方扫码支付二维码
            HttpReqType.QRPAY -> {
                // QR code success only closes the loading dialog that httpLoading opened.
                hideLoadingDialog()
            }

            HttpReqType.CHECK_LOGIN -> {
                Logger.d("支付成功更新有效期")
                // An is-check is used instead of a plain cast, so any other response type is
                // ignored. Here success is the Int code 0, not the string "1000" used by the other
                // responses.
                if (httpStatus.rsp is CheckLoginRsp) {
                    val rsp = httpStatus.rsp as CheckLoginRsp
                    when (rsp.code) {
                        0 -> {
                            Logger.d("支付成功更新有效期")
                            // When data is missing, expired is stored as true and the period as 0,
                            // so an unknown state is saved as expired.
                            MMKV.defaultMMKV().encode("expired", rsp.data?.expired ?: true)
                            MMKV.defaultMMKV()
                                .encode("vpn_valid_period", rsp.data?.vpnExpireTime ?: 0L)
                        }
                        else -> {
                            Logger.d("微信或者支付宝支付成功更新有效期失败：${rsp.code}${rsp.msg}")
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * The shared loading dialog is closed for every failed request, before the message is chosen.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (rxDialogShapeLoading != null && rxDialogShapeLoading!!.isShowing) {
            rxDialogShapeLoading!!.cancel()
        }

        if (HttpReqType.CHECK_LOGIN == httpStatus.reqType) {
            Logger.d("微信或者支付宝支付成功更新有效期异常")
        }
        // CHECK_LOGIN has no branch of its own, so after the log line above it falls into else.
        // That branch appends the type name to the generic text, giving the RequestException text
        // followed by CHECK_LOGIN.
        val errorMsg = when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息异常${httpStatus.msg}")
                // Without this the pull-to-refresh spinner would keep turning after a failed load.
                SlRecharge.isRefreshing = false
                resources.getString(R.string.DataError)
            }
            HttpReqType.PAY -> {
                Logger.d("获取支付订单号异常${httpStatus.msg}")
                resources.getString(R.string.DataPayNumber)
            }
            HttpReqType.APP_ALI_PAY -> {
                Logger.d("支付宝支付异常${httpStatus.msg}")
                resources.getString(R.string.AlipayDataError)
            }
            HttpReqType.PURE_POINT_CARD_PAYMENT -> {
                Logger.d("纯点卡支付异常${httpStatus.msg}")
                resources.getString(R.string.PayCardException)
            }
            HttpReqType.QRPAY -> {
                resources.getString(R.string.AbnormalQRCode)
            }
            HttpReqType.WEBPAYQUERY -> {
                resources.getString(R.string.paymentResultsFailed)
            }
            HttpReqType.BILAIPAY -> {
                resources.getString(R.string.paymentResultsFailed)
            }
            HttpReqType.APP_WX_PAY -> {
                Logger.d("微信支付异常${httpStatus.msg}")
                resources.getString(R.string.weChatPayError)
            }
            HttpReqType.BILAIPAYSTATUS -> {
                resources.getString(R.string.paymentResultsFailed)
            }
            else -> {
                Logger.d(httpStatus.reqType.toString() + resources.getString(R.string.RequestException) + httpStatus.msg)
                resources.getString(R.string.RequestException) + httpStatus.reqType.toString()
            }
        }
        // Every failure ends in exactly one error toast, whichever branch chose the text.
        RxToast.error(errorMsg)
    }

    //把充值列表 传到充值列表中 设置到数据和适配器中
    // BRVAH 中 data 的 setter 为 internal
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")
    private fun initAdapter(
        recharge: List<Grade>
    ) {
        // A new adapter is built on each successful load, so the highlighted row is not carried
        // over from the last adapter. selectedGrade, however, keeps its earlier value.
        val rechargeListAdapter = RechargeListAdapter(R.layout.recharge_list_item_layout)
        rechargeListAdapter.animationEnable = false
        RVRecharge.layoutManager = LinearLayoutManager(this)
        // The cast succeeds at runtime because Kotlin's List and MutableList both map to
        // java.util.List.
        rechargeListAdapter.data = recharge as MutableList<Grade>
        RVRecharge.adapter = rechargeListAdapter
        rechargeListAdapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position)
            if (item is Grade) {
                selectedGrade = item
                // selectedGrade is already set at this point. Tapping the row that is already
                // selected returns without redrawing or relabelling the button.
                if (rechargeListAdapter.selectorPosition == position) {
                    return@setOnItemClickListener
                }
                rechargeListAdapter.selectorPosition = position
                // Every row is redrawn so that both the old and the new highlight update.
                rechargeListAdapter.notifyDataSetChanged()
                val amount=selectedGrade!!.amount?.toFloat()
                if (amount != null) {
                    // The pattern always gives two decimals and at least one integer digit. For
                    // example, an amount of 30 becomes ¥30.00 and 0.5 becomes ¥0.50.
                    val df = DecimalFormat("¥#0.00")
                    RechargeBT.text =
                        resources.getString(R.string.recharge) + "(" + df.format(amount) + ")"
                }
            }
        }
    }

    /**
     * One dialog is created lazily and reused. A call while it is showing only replaces the text,
     * and show is skipped so successive requests never stack dialogs.
     */
    private fun showLoadingDialog(content: String) {
        if (rxDialogShapeLoading == null) {
            rxDialogShapeLoading = RxDialogShapeLoading(this)
        }
        rxDialogShapeLoading!!.setLoadingText(content)
        rxDialogShapeLoading!!.setCancelable(false)
        if (!rxDialogShapeLoading!!.isShowing) {
            rxDialogShapeLoading!!.show()
        }
    }

    private fun hideLoadingDialog() {
        if (rxDialogShapeLoading != null && rxDialogShapeLoading!!.isShowing) {
            rxDialogShapeLoading!!.cancel()
        }
    }

    /**
     * Builds the channel picker from the trade's payType list. payModel 10 reveals the aggregate
     * section, where payType 1 and 2 each show one icon. payModel 11 reveals the quick section,
     * where only payType 1 shows an icon. Entries with other values add nothing, and a null list
     * opens no dialog at all.
     */
    private fun orderPayment(data: Trade){
        if (data.payType!=null){
            val materialDialog = MaterialDialog(this)
            materialDialog.cancelable(true)
            materialDialog.cornerRadius(res = R.dimen.dp_10)
            materialDialog.customView(R.layout.backup_payment_dialog, noVerticalPadding = true)
            for (payType: PayType in data.payType!!) {
                if (payType.payModel==10){
                    materialDialog.findViewById<LinearLayout>(R.id.llAggregatePayment).visibility = View.VISIBLE
                    val view = materialDialog.findViewById<TextView>(R.id.JUhePay)
                    view.visibility=View.VISIBLE
                    // When several entries share a model, each one overwrites this label, so the
                    // last entry's payChannel is the one shown.
                    view.text = payType.payChannel
                    when (payType.payType){
                        1->{
                            val aIV = materialDialog.findViewById<AppCompatImageView>(R.id.ivAlipay)
                            aIV.visibility = View.VISIBLE
                            aIV.setOnClickListener(){
                                val payModel = payType.payModel
                                val payTypeValue = payType.payType
                                val payParam = payType.payParam
                                // If any field of the entry is null, the request falls back to the
                                // model and type of this branch together with a fixed parameter
                                // string.
                                if (payModel!=null&&payTypeValue!=null&&payParam!=null){
                                    viewModel.orderPayment(data,payModel,payTypeValue,payParam)
                                }else{
                                    viewModel.orderPayment(data,10,1,"ip@影猫充值")
                                }
                            }
                        }
                        2->{
                            val aIV = materialDialog.findViewById<AppCompatImageView>(R.id.ivWechatPay)
                            aIV.visibility = View.VISIBLE
                            aIV.setOnClickListener(){
                                val payModel = payType.payModel
                                val payTypeValue = payType.payType
                                val payParam = payType.payParam
                                if (payModel!=null&&payTypeValue!=null&&payParam!=null){
                                    viewModel.orderPayment(data,payModel,payTypeValue,payParam)
                                }else{
                                    viewModel.orderPayment(data,10,2,"ip@影猫充值")
                                }
                            }
                        }
                    }
                }else if (payType.payModel==11){
                    materialDialog.findViewById<LinearLayout>(R.id.llQuickPayment).visibility = View.VISIBLE
                    val view = materialDialog.findViewById<TextView>(R.id.KJPay)
                    view.visibility=View.VISIBLE
                    view.text = payType.payChannel
                    if (payType.payType==1){
                        val aIV = materialDialog.findViewById<AppCompatImageView>(R.id.ivQuickPayment)
                        aIV.visibility = View.VISIBLE
                        aIV.setOnClickListener(){
                            val payModel = payType.payModel
                            val payTypeValue = payType.payType
                            val payParam = payType.payParam
                            if (payModel!=null&&payTypeValue!=null&&payParam!=null){
                                viewModel.orderPayment(data,payModel,payTypeValue,payParam)
                            }else{
                                viewModel.orderPayment(data,11,1,"ip@影猫充值")
                            }
                        }
                    }
                }
            }
            // The back icon inside the dialog only dismisses the dialog; the activity stays open.
            materialDialog.getCustomView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener(){
                materialDialog.dismiss()
            }
            materialDialog.show()
        }
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons has to be pressed. Both buttons
     * show the bind prompt and finish the activity, but only the finish button calls checkLogin,
     * whose result is handled in the CHECK_LOGIN branch of httpSuccess.
     */
    private fun showPayResultDialog() {
        val materialDialog = MaterialDialog(this)
        materialDialog.cancelable(false)
        materialDialog.cornerRadius(res = R.dimen.dp_10)
        materialDialog.customView(R.layout.payconfirm1_dialog_layout, noVerticalPadding = true)
        materialDialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener() {
            viewModel.checkLogin()
            showBindAccount()
            materialDialog.dismiss()
            finish()
        }
        materialDialog.getCustomView().findViewById<TextView>(R.id.tv_pay_cancle).setOnClickListener {
            materialDialog.dismiss()
            showBindAccount()
            finish()
        }
        materialDialog.show()
        checkPayResultDia=materialDialog
    }

    /**
     * The prompt is skipped when the stored username already looks like an email address or a
     * phone number. Otherwise its confirm button opens the chooser and its cancel button closes
     * the prompt.
     */
    private fun showBindAccount() {
        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        if (Utils.isEmail(username) || Utils.isPhoneNumber(username)) {
            return
        }
        val materialDialog = MaterialDialog(this)
        materialDialog.cancelable(false)
        materialDialog.cornerRadius(res = R.dimen.dp_10)
        materialDialog.customView(R.layout.bind_account_dialog_layout, noVerticalPadding = true)
        materialDialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener {
            showBingDialogChoose()
        }
        materialDialog.getCustomView().findViewById<TextView>(R.id.tv_pay_cancle).setOnClickListener {
            materialDialog.dismiss()
        }
        materialDialog.show()
        checkBindAccountDia=materialDialog
    }

    /**
     * The choice made in the chooser is passed to BandPhoneActivity as the boolean extra
     * "isPhone".
     */
    private fun showBingDialogChoose() {
        val dialogBandChoose = DialogBandChoose(this)
        dialogBandChoose.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener{
            override fun onBandClick(isPhone: Boolean) {
                val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                intent.putExtra("isPhone",isPhone)
                // The intent is built from the context returned by CommonUtils.getApp() but
                // started through this activity.
                startActivity(intent)
            }
        })
        dialogBandChoose.show()
    }

    /**
     * 返回时关闭除主页外的其他页面，并让主页检查备用支付
     */
    override fun onBackPressed() {
        for (activity in ActivityCollector.getActivities()) {
            if (activity is NewMainActivity){
                Log.i("RechargeActivity","activity:::"+activity)
                activity.goBackupRechargeWeb()
            }else{
                activity.finish()
            }
        }
        finish()
        // super is still called after finish, so the framework's default back handling also runs.
        super.onBackPressed()
    }
}
