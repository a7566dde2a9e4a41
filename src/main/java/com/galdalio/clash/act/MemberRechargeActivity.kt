/*
 * Shows the membership recharge screen: it loads the recharge grades for the saved user, lets the
 * user pick one in a two-column grid, and turns the pay button into an order request. Requests go
 * through RechargeViewModel, and their results return through the BaseActivity callbacks
 * httpLoading, httpSuccess and httpFailure, which switch on the request type. A successful order
 * opens a dialog of payment channels grouped by pay model. The chosen channel then either asks for
 * a client secret for the selected grade or places the order through the view model, and the
 * replies open a browser page or the Alipay SDK. The selected grade and its id are state shared by
 * the grid's click listener, the pay button and the channel dialog.
 */
package com.galdalio.clash.act

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alipay.sdk.app.PayTask
import com.pelvarel.vpn.common.log.Log
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.PayUploadParamData
import com.galdalio.clash.entity.RechargeModelEntity
import com.galdalio.clash.fragment.recharge.RechargeViewModel
import com.galdalio.clash.fragment.recharge.adapter.RechargeModelAdapter
import com.galdalio.clash.fragment.recharge.adapter.VIPRechargeAdapter
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.RechargeInfo
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.Trade
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.PayUtils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.MainAtyVM

import java.text.DecimalFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MemberRechargeActivity : BaseActivity() {

    private lateinit var aiBack: AppCompatImageView
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var rvRechargeList: RecyclerView
    private lateinit var tvPay: TextView
    private lateinit var tvRechargeRecord: TextView

    /**
     * Id of the last clicked grade that had both an amount and an id; 0 means none, and the
     * pay-model-7 channels refuse to go on while it is 0. Unlike selectedGrade, pull-to-refresh
     * does not clear it.
     */
    private var selectedGradeID = 0
    /**
     * Null until a grid item is clicked and again after a refresh; the pay button will not place
     * an order while it is null.
     */
    private var selectedGrade: Grade? = null
    private lateinit var mainAtyVM: MainAtyVM
    private lateinit var viewModel: RechargeViewModel
    /**
     * Created on first use by showLoadingDialog and reused for every later order request.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    /**
     * Order number taken from the last successful PAY reply.
     */
    private var outTradeNo = ""
    /**
     * Client secret from the last StripeType or StripeWeChat reply that carried data.
     */
    private var paymentIntentClientSecret = ""

    /**
     * initView runs first so the lateinit views exist before initData starts the first request,
     * whose callbacks touch swipeLayout and rvRechargeList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.member_recharge_layout)
        initView()
        initData()
    }

    /**
     * Both view models are scoped to this activity. observe connects the view model's status to
     * the http callbacks below, and that link must be in place before the first request is sent.
     */
    private fun initData() {
        mainAtyVM = ViewModelProvider(this).get(MainAtyVM::class.java)
        viewModel = ViewModelProvider(this).get(RechargeViewModel::class.java)
        observe(this, viewModel)
        val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // user_id has no default, so it must already be stored; the !! fails when the key is
        // missing. Name and token fall back to empty strings.
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        viewModel.getPhRechargeInfo(userName, phToken, userId)
    }

    private fun initView() {
        aiBack = findViewById(R.id.aiBack)
        swipeLayout = findViewById(R.id.swipeLayout)
        rvRechargeList = findViewById(R.id.rvRechargeList)
        tvPay = findViewById(R.id.tvPay)
        tvRechargeRecord = findViewById(R.id.tvRechargeRecord)
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        // Clearing the selection before reloading stops the pay button from ordering a grade taken
        // from the list being replaced.
        swipeLayout.setOnRefreshListener {
            selectedGrade = null
            val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
            val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
            val userId = MMKV.defaultMMKV().decodeString("user_id")!!
            viewModel.getPhRechargeInfo(userName, phToken, userId)
        }
        aiBack.setOnClickListener {
            // The back icon returns result code 1000 with an empty Intent, the same result
            // onBackPressed sets.
            setResult(1000, Intent())
            finish()
        }
        tvRechargeRecord.setOnClickListener {
            startActivity(Intent(this, ExpensesRecordActivity::class.java))
        }

        tvPay.setOnClickListener {
            if(selectedGrade == null){
                RxToast.info(resources.getString(R.string.selectRechargeAmount))
                return@setOnClickListener
            }
            // Sends the PAY request. Its loading callback shows the blocking order dialog, and its
            // success path opens the channel dialog through orderPayment.
            viewModel.pay("1", selectedGrade!!,"pointCard")
        }
    }

    /**
     * Only the grade list and the PAY request show progress here. The when has no else, so other
     * request types show nothing. The Alipay channel shows its own loading through showLoading.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息")
                swipeLayout.isRefreshing = true
            }
            HttpReqType.PAY -> {
                Logger.d("支付获取订单号")
                showLoadingDialog(resources.getString(R.string.GeneratingOrder))
            }
        }
    }

    /**
     * Reply codes are strings, and "1000" means success. For any other code, the toast shows
     * "code:message" when the message is non-blank. Otherwise it shows the resource text followed
     * by the code in full-width parentheses, so code "2001" with a blank message gives "…（2001）".
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息请求成功")
                swipeLayout.isRefreshing = false
                val vipRechargeRsp = httpStatus.rsp as RechargeInfoRsp
                // "1088" is checked before the success branch, so an expired session clears the
                // stored login and never reaches the error toast.
                if (vipRechargeRsp.code == "1088") {
                    RxToast.info(resources.getString(R.string.LoginOut))
                    cleanUserInfo()
                    return
                }
                if (vipRechargeRsp.code == "1000") {
                    // A "1000" reply with null data leaves the list unchanged.
                    vipRechargeRsp.data?.let {
                        initAdapter(it)
                    }
                } else {
                    if (!vipRechargeRsp.message.isNullOrBlank()) {
                        RxToast.error("${vipRechargeRsp.code}:${vipRechargeRsp.message}")
                    } else {
                        RxToast.error(resources.getString(R.string.FailedRechargeList) + "（${vipRechargeRsp.code}）")
                    }
                }
            }
            HttpReqType.PAY -> {
                // The blocking dialog is closed first so that it goes away on every PAY reply,
                // including error codes.
                hideLoadingDialog()
                Logger.d("生成订单请求成功")
                val payRsp = httpStatus.rsp as PayRsp
                if (payRsp.code != "1000") {
                    if (!payRsp.message.isNullOrBlank()) {
                        RxToast.error("${payRsp.code}:${payRsp.message}")
                    } else {
                        RxToast.error(resources.getString(R.string.OrderGenerationFailed) + "（${payRsp.code}）")
                    }
                    return
                }
                // A "1000" reply is assumed to carry data with an outTradeNo; both are asserted
                // non-null here.
                outTradeNo = payRsp.data?.outTradeNo!!
                val payUrl = payRsp.data!!.payUrl
                orderPayment(payRsp.data!!)
                Logger.e("支付url：${payUrl}")
            }
            HttpReqType.unionPay ->{
                val payRsp = httpStatus.rsp as PayRsp
                if(payRsp.code != "1000"){
                    if (!payRsp.message.isNullOrBlank()) {
                        RxToast.error("${payRsp.code}:${payRsp.message}")
                    } else {
                        RxToast.error(resources.getString(R.string.OrderGenerationFailed) + "（${payRsp.code}）")
                    }
                    return
                }
                payRsp.data?.let {
                    // payModel 0 opens payUrl in a browser, and 1000 hands appFormat to the Alipay
                    // SDK. Any other value does nothing.
                    when(it.payModel){
                        0 ->{
                            // A null payUrl gives the Intent a null data Uri.
                            val intent = Intent(Intent.ACTION_VIEW, it.payUrl?.let { url -> Uri.parse(url) })
                            startActivity(intent)
                        }
                        1000 ->{
                            val appFormat = it.appFormat
                            if(appFormat != null){
                                // PayTask.payV2 blocks until the Alipay flow ends, so it runs on
                                // an IO coroutine. The result map is then read on Main because
                                // that code shows dialogs and toasts.
                                CoroutineScope(Dispatchers.IO).launch {
                                    // 发起支付宝支付
                                    val payResult = PayTask(this@MemberRechargeActivity).payV2(appFormat, true)
                                    android.util.Log.i("payResult", "result::$payResult")
                                    launch(Dispatchers.Main) {
                                        val resultStatus = payResult["resultStatus"]
                                        val memo = payResult["memo"]
                                        // Only resultStatus "9000" opens the confirmation dialog.
                                        // Any other status shows the memo after the error text.
                                        if (resultStatus == "9000"){
                                            val dialog = MaterialDialog(this@MemberRechargeActivity)
                                            dialog.cancelable(true)
                                            dialog.cornerRadius(res = R.dimen.dp_15)
                                            dialog.customView(R.layout.pay_sure_dialog_layout, scrollable = false, noVerticalPadding = true, horizontalPadding = false)
                                            dialog.findViewById<TextView>(R.id.tvSure).setOnClickListener {
                                                dialog.dismiss()
                                            }
                                            dialog.show()
                                        }else{
                                            RxToast.info(resources.getString(R.string.PayError) + memo)
                                        }
                                    }
                                }
                            }else {
                                RxToast.error(resources.getString(R.string.OderPayError))
                            }
                        }
                    }
                }
            }
            HttpReqType.StripeType -> {
                val payData = httpStatus.rsp as PayUploadParamData
                if (payData.data != null) {
                    paymentIntentClientSecret = payData.data.clientSecret.toString()
                    // The loading ends and the secret opens the same pay page as StripeWeChat below.
                    hideLoading()
                    // The page address is built on the host saved under "current_host", or on a
                    // built-in default if none is saved. The secret goes into the query parameter
                    // s as it is.
                    val hostUrl = MMKV.defaultMMKV().decodeString("current_host", "https://api.service.example/")!!
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$hostUrl/78zccgy0nsgknh9n4/iiii.html?s=${payData.data.clientSecret}")))
                } else {
                    hideLoading()
                    RxToast.info(getString(R.string.NoPaymentReceipt))
                }
            }
            // Unlike StripeType, success here does not call hideLoading, because the WeChat choice
            // in the channel dialog never calls showLoading.
            HttpReqType.StripeWeChat ->{
                val payData = httpStatus.rsp as PayUploadParamData
                if (payData.data != null) {
                    paymentIntentClientSecret = payData.data.clientSecret.toString()
                    val hostUrl = MMKV.defaultMMKV().decodeString("current_host", "https://api.service.example/")!!
                    val uri = Uri.parse("$hostUrl/78zccgy0nsgknh9n4/iiii.html?s=${payData.data.clientSecret}")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    startActivity(intent)
                }else{
                    hideLoading()
                    RxToast.info(getString(R.string.NoPaymentReceipt))
                }
            }

        }
    }

    /**
     * Each failure branch undoes the progress UI that the matching loading step started.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                // When switchServer2 returns true, the grade list is requested again with the same
                // stored credentials. The spinner stops and the error toast shows in either case.
                if (super.switchServer2()) {
                    val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                    val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                    val userId = MMKV.defaultMMKV().decodeString("user_id")!!
                    viewModel.getPhRechargeInfo(userName, phToken, userId)
                }
                Logger.d("获取充值续费信息异常" + httpStatus.msg)
                swipeLayout.isRefreshing = false
                RxToast.error(resources.getString(R.string.DataError))
            }
            HttpReqType.PAY -> {
                hideLoadingDialog()
                Logger.d("获取支付订单号异常" + httpStatus.msg)
                RxToast.error(resources.getString(R.string.DataPayNumber))
            }
            HttpReqType.unionPay ->{
                Logger.d("OrderGenerationFailed" + httpStatus.msg)
                RxToast.error(resources.getString(R.string.OrderGenerationFailed))
            }
            HttpReqType.StripeType -> {
                // Closes the loading that the Alipay channel branch opened with showLoading.
                hideLoading()
                RxToast.error(resources.getString(R.string.NoPaymentReceipt))
            }
        }
    }

    /**
     * The text is updated even when the dialog is already visible. It is not cancelable, so the
     * user cannot dismiss it while the order is being generated. show is skipped when the dialog
     * is already visible.
     */
    private fun showLoadingDialog(content: String) {
        if (rxDialogShapeLoading == null) {
            rxDialogShapeLoading = RxDialogShapeLoading(this)
        }
        rxDialogShapeLoading!!.let { dialog ->
            dialog.setLoadingText(content)
            dialog.setCancelable(false)
            if (!dialog.isShowing) {
                dialog.show()
            }
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    private fun hideLoadingDialog() {
        rxDialogShapeLoading?.let { dialog ->
            if (dialog.isShowing) {
                dialog.cancel()
            }
        }
    }

    /**
     * A new adapter and listener are built for each grade-list reply, so a refresh replaces both.
     * The grid has two vertical columns and uses the app context.
     */
    private fun initAdapter(recharge: RechargeInfo) {
        val rechargeAdapter = VIPRechargeAdapter()
        rvRechargeList.layoutManager = GridLayoutManager(CommonUtils.getApp(), 2, GridLayoutManager.VERTICAL, false)
        rechargeAdapter.setRechargeInfo(recharge, this)
        rvRechargeList.adapter = rechargeAdapter
        rechargeAdapter.setListener(object : VIPRechargeAdapter.VIPRechargeItemClickListener {
            override fun onItemClick(grade: Grade?) {
                // selectedGrade is set even when the grade has no amount. In that case the button
                // label and the grade id keep their old values.
                selectedGrade = grade
                val amount = selectedGrade!!.amount?.toFloat()
                if (amount != null) {
                    // A grade without an id leaves the previous selectedGradeID in place.
                    selectedGrade!!.id?.let { selectedGradeID = it }
                    // "#0.00" always prints two decimals: an amount of 30 shows as ￥30.00 and 0.5
                    // as ￥0.50.
                    val decimalFormat = DecimalFormat("#0.00")
                    tvPay.text = "${resources.getString(R.string.ActivateVIP)}（￥${decimalFormat.format(amount)}）"
                }
            }
        })
    }

    /**
     * The channel dialog is built only when the order has a payType list; otherwise nothing
     * further appears after a successful order.
     */
    private fun orderPayment(data: Trade) {
        Log.i("PayGradeIDTEST:$selectedGradeID")
        val payList = mutableListOf<RechargeModelEntity>()
        if (data.payType != null) {
            val dialog = MaterialDialog(this);
            dialog.cancelable(true)
            dialog.cornerRadius(res = R.dimen.dp_10)
            dialog.customView(R.layout.backup_payment_dialog, scrollable = false, noVerticalPadding = true, horizontalPadding = false)
            val rvList = dialog.findViewById<RecyclerView>(R.id.rvPay)
            data.payType!!.forEach {
                // Entries missing payModel, payChannel or payType are skipped. payParam and
                // payOrder are asserted non-null for the entries that are kept.
                if (it.payModel != null && it.payChannel != null && it.payType != null) {
                    payList.add(RechargeModelEntity(it.payModel!!, it.payChannel!!, it.payParam!!, it.payType!!, it.payOrder!!, it.sort))
                }
            }
            if (payList.size > 1) payList.sortBy { it.sort }
            // groupBy keeps the order in which keys first appear, and sortBy is stable. Groups
            // therefore follow the lowest sort value in each group, and entries stay sorted within
            // a group. For example, A(model 3, sort 2), B(model 7, sort 1) and C(model 3, sort 3)
            // sort to B, A, C and group to {7:[B], 3:[A, C]}.
            val listMap: Map<Int, List<RechargeModelEntity>>  = payList.groupBy { it.payModel }
            val rcAdapter = RechargeModelAdapter()
            rvList.layoutManager = LinearLayoutManager(this)
            rcAdapter.setPayMap(listMap, this)
            rvList.adapter = rcAdapter
            rcAdapter.setListener(object : RechargeModelAdapter.RechargeModelClickListener {
                override fun onItemClick(rcEntity: RechargeModelEntity?) {
                    //点击选择充值渠道
                    if(rcEntity?.payModel ==7 && rcEntity.payType == 1){
                        if (selectedGradeID != 0) {
                            val isAlipayInstalled: Boolean = PayUtils.isAlipayInstalled(this@MemberRechargeActivity)
                            if(!isAlipayInstalled){
                                RxToast.error(resources.getString(R.string.AlipayNotInstalled))
                                return
                            }
                            dialog.dismiss()
                            showLoading(resources.getString(R.string.PaymentIn),this@MemberRechargeActivity)
                            Log.i("PayGradeID:$selectedGradeID")
                            viewModel.getPayClientSecret(selectedGradeID)
                        } else {
                            dialog.dismiss()
                            RxToast.info(getString(R.string.NoPaymentReceipt))
                        }
                    }else if(rcEntity?.payModel ==7 && rcEntity.payType == 2){
                        if (selectedGradeID != 0) {
                            viewModel.getWeChatPayClientSecret(selectedGradeID)
                            dialog.dismiss()
                        } else {
                            dialog.dismiss()
                            RxToast.info(getString(R.string.NoPaymentReceipt))
                        }
                    }else{
                        // All other channels place the order through the view model; missing
                        // fields are sent as 0 or "".
                        viewModel.orderPayment(data, rcEntity?.payModel ?: 0, rcEntity?.payType ?: 0, rcEntity?.payParam ?: "")
                        dialog.dismiss()
                    }
                }
            })

            // The close icon in the custom layout dismisses the dialog without ordering.
            val ivBack = dialog.getCustomView().findViewById<AppCompatImageView>(R.id.ivBack)
            ivBack.setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }

    }

    override fun onBackPressed() {
        // Sets the same result code as the back icon before the activity finishes.
        setResult(1000, Intent())
        finish()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Ends the session as the settings screen's logout does (BaseActivity.cleanUserInfo), and
     * also drops the host-switch mark. "remember_username" and "user_id" are kept.
     */
    private fun cleanUserInfo() {
        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
        cleanUserInfo(mainAtyVM)
    }

    /**
     * Inserts an empty row into external images, then writes the ImageView's drawable to it as
     * PNG. The PNG format ignores the quality value 90. use closes the stream whether or not
     * compress succeeds.
     */
    private suspend fun saveImage(imageView: AppCompatImageView) {
        withContext(Dispatchers.IO) {
            val values = ContentValues()
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (uri == null) {
                Toast.makeText(
                    this@MemberRechargeActivity,
                    "存储失败,请使用屏幕截屏功能保存",
                    Toast.LENGTH_SHORT
                ).show()
                Toast.makeText(this@MemberRechargeActivity, resources.getString(R.string.SaveFileError), Toast.LENGTH_SHORT).show()
                return@withContext
            }
            contentResolver.openOutputStream(uri).use {
                // When no output stream is returned, nothing is written and no toast is shown.
                if (it != null) {
                    val bitmap = imageView.drawable.toBitmap()
                    val saved = bitmap.compress(Bitmap.CompressFormat.PNG, 90, it)
                    if (saved) {
                        // The result toasts are posted through MainScope so that they show on the
                        // main thread rather than on the IO dispatcher.
                        MainScope().launch {
                            Toast.makeText(this@MemberRechargeActivity, resources.getString(R.string.StorageSuccessful), Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        MainScope().launch {
                            Toast.makeText(this@MemberRechargeActivity, resources.getString(R.string.SaveFileError), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }


}
