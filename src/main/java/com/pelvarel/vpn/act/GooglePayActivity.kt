/*
 * Shows a recharge screen that lists price grades from the server and lets the user pay for one
 * through Google Play Billing or a Stripe PaymentSheet. onCreate binds the views, asks the view
 * model for recharge info and Google Play commodities, then opens the billing connection and
 * builds the payment sheet. Server replies come back through httpSuccess and httpFailure, keyed by
 * request type: the commodity list fills gpTempList and triggers an order request whose id lands
 * in oderId, and a grade click requests a Stripe client secret. A Play purchase needs oderId set
 * before the pay tap; its token is then sent with payUP for verification.
 */
package com.pelvarel.vpn.act

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.pelvarel.vpn.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.fragment.recharge.RechargeViewModel
import com.pelvarel.vpn.fragment.recharge.adapter.RechargeListAdapter
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.GPData
import com.galdalio.clash.net.http.entity.GPOrderParamData
import com.galdalio.clash.net.http.entity.GPParamData
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.entity.PayUploadParamData
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.google.common.collect.ImmutableList
import com.orhanobut.logger.Logger
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.tencent.mmkv.MMKV
import java.util.UUID

class GooglePayActivity : BaseActivity() {
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    private lateinit var viewModel: RechargeViewModel
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var tvPay: TextView // 付费选项
    private lateinit var rvRecharge: RecyclerView // 付费列表
    private lateinit var clPay: ConstraintLayout // 线上付费
    private lateinit var stripePay: ConstraintLayout
    private lateinit var fastPayment: TextView
    private lateinit var purchaseHistory: TextView // 历史充值
    private lateinit var iVBack: AppCompatImageView // 返回

    /**
     * Set on every grade click and cleared on pull-to-refresh; its amount and id decide whether a
     * Stripe client secret is requested.
     */
    private var selectedGrade: Grade? = null // 用户选择的充值档位
    /**
     * Read from the "user_id" key in initData with no default, so the !! throws if that key
     * decodes to null.
     */
    var userId: String = "" // 用户ID
    /**
     * Adapter index of the last clicked grade that had an amount, default 0; clPay and the GpcType
     * handler map it to commodity id position + 1, e.g. position 2 picks the commodity whose id is
     * 3, and positions above 3 match nothing.
     */
    private var payPosition: Int = 0 // 选中的充值项位置


    //谷歌支付
    private var billingClient: BillingClient? = null
    /**
     * Empty until the GpcType response arrives; while empty, tapping clPay only shows the
     * Initializing toast.
     */
    private var gpTempList: List<GPData?> = ArrayList()

    //谷歌回调
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                // The product id is taken from payUP, which clPay set just before launching the
                // flow, not from the returned purchases.
                val priceProductId = payUP
                Log.i("GASuccessPurchases", "purchases:： ${purchases.size} payUP:： $priceProductId")
                // Only the first purchase's token is sent for verification; the reply comes back
                // as GpcCallBack.
                if (purchases.isNotEmpty()) {
                    // 购买凭证
                    val orderToken = purchases[0].purchaseToken
                    //获取验签
                    viewModel.getGooglePayVerify(orderToken, priceProductId)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i("GASuccess", "billingResult::$billingResult$purchases: $purchases")
            } else {
                Log.i("GAError", "purchases: $purchases")
            }
        }

    //谷歌支付商品与订单
    private var payUP = ""
    private var oderId = 0


    //线上支付
    private var paymentIntentClientSecret = ""
    /**
     * Each outcome is only logged; no server call or screen change follows any PaymentSheet
     * result.
     */
    private fun onPaymentSheetResult(paymentSheetResult: PaymentSheetResult) {
        when (paymentSheetResult) {
            is PaymentSheetResult.Completed -> {
                Log.i("onPaymentSheetResult", "支付中!")
            }

            is PaymentSheetResult.Canceled -> {
                Log.i("onPaymentSheetResult", "支付完成!")
            }

            is PaymentSheetResult.Failed -> {
                Log.i("onPaymentSheetResult", "Payment failed" + paymentSheetResult.error.localizedMessage)
            }
        }
    }
    /**
     * Built in initGooglePlay during onCreate and used by both Stripe buttons through a safe call.
     */
    private var paymentSheet: PaymentSheet? = null


    /**
     * initView runs before initData because HTTP callbacks write to lateinit views such as
     * swipeLayout, which must already be bound when the first response arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_google_pay)
        initView() //初始化控件
        initData()
        // The PaymentSheet is created here inside onCreate because it registers for an activity
        // result, which Android allows only before the activity is started.
        initGooglePlay()
    }


    // 谷歌支付初始化接口
    private fun initGooglePlay() {
        // 初始化BillingClient
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        //  启动BillingClient
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
            }

            override fun onBillingServiceDisconnected() {
            }
        })
        paymentSheet = PaymentSheet(this, ::onPaymentSheetResult)
    }

    private fun initData() {
        // Must be assigned before observe and before any click handler, since all server requests
        // go through it.
        viewModel = ViewModelProvider(this)[RechargeViewModel::class.java]
        val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // Unlike the two reads above this one has no default value.
        userId = MMKV.defaultMMKV().decodeString("user_id")!!
        viewModel.getPhRechargeInfo(userName, phToken, userId)
         //获取谷歌支付商品
        viewModel.getGooglePayCommodity()
        observe(this, viewModel)
    }

    // 谷歌支付动作
    private fun toGooglePay(priceProductId: String) {
        // Queries details for one INAPP product id, and if Play returns any, launches the purchase
        // flow with the first one; the account id carries oderId and the profile id is a new
        // random UUID on each launch, and the outcome arrives in purchasesUpdatedListener.
        Log.i("toGooglePay", "payPosition::" + payPosition + "，" + priceProductId)
        val products: MutableList<QueryProductDetailsParams.Product> = ArrayList()
        products.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(priceProductId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(ImmutableList.copyOf(products))
            .build()


        // 查询ProductDetails
        billingClient?.queryProductDetailsAsync(params, object : ProductDetailsResponseListener {
            override fun onProductDetailsResponse(
                billingResult: BillingResult,
                productDetailsList: MutableList<ProductDetails>
            ) {
                Log.i("billingClient", "billingResult:$billingResult, productDetailsList：$productDetailsList")
                // An empty list, which is what comes back when Play does not know the id or the
                // query fails, only logs and no purchase screen opens.
                if (productDetailsList.size > 0) {
                    val productDetails = productDetailsList[0]
                    val productDetailsParamsList: MutableList<BillingFlowParams.ProductDetailsParams> = ArrayList()
                    productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    )

                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedAccountId(oderId.toString())// 设置订单ID
                        .setObfuscatedProfileId(UUID.randomUUID().toString())
                        .build()

                    // 启动支付流程
                    billingClient?.launchBillingFlow(this@GooglePayActivity, billingFlowParams)
                } else {
                    Log.i("billingClient", "id is null")
                }
            }
        })
    }

    private fun initView() {
        val clTitle = findViewById<ConstraintLayout>(R.id.clTitle)
        // The status bar height becomes the title bar's top margin so the title is drawn below the
        // status bar.
        val statusBarHeight = Utils.getStatusBarHeight(this)

        Utils.setLayoutMargins(clTitle, 0, statusBarHeight, 0, 0)

        iVBack = findViewById(R.id.IVBack)
        rvRecharge = findViewById(R.id.rv_recharge_list)
        purchaseHistory = findViewById(R.id.purchaseHistory)
        swipeLayout = findViewById(R.id.swipeLayout)
        clPay = findViewById(R.id.clPay)
        stripePay = findViewById(R.id.StripePay)
        fastPayment = findViewById(R.id.FastPayment)
        tvPay = findViewById(R.id.tv_pay)


        //线上支付
        fastPayment.setOnClickListener {
            // The client secret stays empty until a StripeType reply stores one, so tapping before
            // a grade has been chosen and answered shows the spa toast instead of the sheet.
            val codeUrl = paymentIntentClientSecret
            if (codeUrl.isNotEmpty()) {
                val configuration = PaymentSheet.Configuration.Builder("Example Merchant").build()
                paymentSheet?.presentWithPaymentIntent(codeUrl, configuration)
            } else {
                RxToast.info(getString(R.string.spa))
            }
        }

        //线上支付
        stripePay.setOnClickListener {
            // Same behaviour as the fast-payment button: both present the sheet with whatever
            // secret was stored last.
            val codeUrl = paymentIntentClientSecret
            if (codeUrl.isNotEmpty()) {
                val configuration = PaymentSheet.Configuration.Builder("Example Merchant").build()
                paymentSheet?.presentWithPaymentIntent(codeUrl, configuration)
            } else {
                RxToast.info(getString(R.string.spa))
            }
        }


        iVBack.setOnClickListener {
            finish()
        }


        purchaseHistory.setOnClickListener {
        }


        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        // Pull-to-refresh clears the chosen grade and requests both the point-card surplus and the
        // recharge list again; the spinner stops in the GET_RECHARGE_INFO success or failure
        // branch.
        swipeLayout.setOnRefreshListener {
            // 刷新事件中，拉取列表数据
            // 清空档位选择
            selectedGrade = null
            // 刷新剩余时长
            val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
            val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
            viewModel.getPointCardSurplus(userName, phToken)
            // 重新拉取充值信息
            val userId = MMKV.defaultMMKV().decodeString("user_id")!!
            viewModel.getPhRechargeInfo(userName, phToken, userId)
        }

        // 线上支付
        clPay.setOnClickListener {
            // Looks up the commodity whose id is payPosition + 1 and takes its goodsKey as the
            // product id, also saving it in payUP for the later verify call; if none matches, the
            // literal default id is used. Example: payPosition 1 with a commodity {id 2, goodsKey
            // K} gives priceProduct K and payUP K.
            if (gpTempList.isNotEmpty()) {
                var priceProduct = "cncatvpn_30day_vip_recharge"
                when (payPosition) {
                    0 -> {
                        gpTempList.forEach {
                            if (it?.id == 1) {
                                priceProduct = it.goodsKey.toString()
                                payUP = it.goodsKey.toString()
                            }
                        }
                    }
                    1 -> {
                        gpTempList.forEach {
                            if (it?.id == 2) {
                                priceProduct = it.goodsKey.toString()
                                payUP = it.goodsKey.toString()
                            }
                        }
                    }
                    2 -> {
                        gpTempList.forEach {
                            if (it?.id == 3) {
                                priceProduct = it.goodsKey.toString()
                                payUP = it.goodsKey.toString()
                            }
                        }
                    }
                    3 -> {
                        gpTempList.forEach {
                            if (it?.id == 4) {
                                priceProduct = it.goodsKey.toString()
                                payUP = it.goodsKey.toString()
                            }
                        }
                    }
                }
                // While no order id has arrived, the tap does nothing and shows no message.
                if (oderId != 0) {
                    toGooglePay(priceProduct)
                }
            } else {
                RxToast.error(getString(R.string.Initializing))
            }
        }
    }

    /**
     * Only the recharge-info request drives the swipe spinner; every other request type shows no
     * loading state here.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                swipeLayout.isRefreshing = true
            }

            else -> {}
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> { // 充值信息
                swipeLayout.isRefreshing = false
                val rsp = httpStatus.rsp as RechargeInfoRsp
                val msg = rsp.message
                // "1000" is treated as success; otherwise, e.g. code "2001" with a blank message
                // shows the FailedRechargeList text followed by "（2001）", and a non-blank message
                // shows "2001:" plus that message.
                if (rsp.code != "1000") {
                    val errorMsg: String
                    if (msg.isNullOrBlank()) {
                        errorMsg = resources.getString(R.string.FailedRechargeList) + "（" + rsp.code + "）"
                    } else {
                        errorMsg = rsp.code + ":" + rsp.message
                    }
                    RxToast.error(errorMsg)
                } else {
                    val rechargeData = rsp.data
                    if (rechargeData != null) {
                        val recharge = rechargeData.grade
                        if (recharge != null) {
                            // A null or empty grade list leaves the current adapter and list
                            // untouched.
                            if (recharge.size > 0) {
                                initAdapter(recharge)
                            }
                        }
                    }
                }
            }

            // The secret is kept for the Stripe buttons; the loading dialog is hidden here only
            // when data is present, and otherwise stays up.
            HttpReqType.StripeType -> {
                val data = httpStatus.rsp as PayUploadParamData
                if (data.data != null) {
                    paymentIntentClientSecret = data.data!!.clientSecret.toString()
                    hideLoading() // 隐藏加载动画
                }
            }

            HttpReqType.GpcType -> {
                // payId starts at 1 and becomes payPosition + 1 when a commodity with that id
                // exists. Orders are requested only here, so oderId reflects payPosition as it was
                // when the commodity list arrived.
                var payId = 1
                val data = httpStatus.rsp as GPParamData
                val gpl = data.data
                if (gpl != null) {
                    if (gpl.isNotEmpty()) {
                        gpTempList = gpl.toMutableList()
                        when (payPosition) {
                            0 -> {
                                gpTempList.forEach {
                                    if (it?.id == 1) {
                                        payId = it.id
                                    }
                                }
                            }
                            1 -> {
                                gpTempList.forEach {
                                    if (it?.id == 2) {
                                        payId = it.id
                                    }
                                }
                            }
                            2 -> {
                                gpTempList.forEach {
                                    if (it?.id == 3) {
                                        payId = it.id
                                    }
                                }
                            }
                            3 -> {
                                gpTempList.forEach {
                                    if (it?.id == 4) {
                                        payId = it.id
                                    }
                                }
                            }
                        }

                        // A device-unique id from Utils is passed as the token argument of the
                        // order request.
                        val phToken = Utils.getUniqueID(this)
                        viewModel.getGooglePayOrder(payId, phToken)
                    }
                }
            }

            HttpReqType.GpcOrder -> {
                val data = httpStatus.rsp as GPOrderParamData
                // A null id leaves oderId at its previous value, 0 if no order has come back yet.
                val id = data.data.id
                if (id != null) {
                    oderId = id
                }
            }

            // The verify reply is only logged; the screen does not change.
            HttpReqType.GpcCallBack -> {
                val data = httpStatus.rsp as GPOrderParamData
                Log.i("GpcOrder", "data::it:::$data")
            }

            else -> {}
        }
    }

    /**
     * Any failure cancels the loading dialog if it is showing, shows an error toast and hides the
     * loading animation; only the recharge-info type stops the swipe spinner, and other types add
     * the request type to the message.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (rxDialogShapeLoading != null) {
            if (rxDialogShapeLoading!!.isShowing) {
                rxDialogShapeLoading!!.cancel()
            }
        }
        var msg: String
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                msg = resources.getString(R.string.DataError)
                swipeLayout.isRefreshing = false
            }

            else -> {
                msg = resources.getString(R.string.RequestException) + httpStatus.reqType
                Logger.d(httpStatus.reqType.toString() + resources.getString(R.string.RequestException) + httpStatus.msg)
            }
        }
        RxToast.error(msg)
        hideLoading() // 隐藏加载动画
    }


    /**
     * 初始化充值列表
     */
    private fun initAdapter(recharge: List<Grade>) {
        // A new adapter is built on each successful recharge-info reply, so the selected position
        // resets with it.
        val adapter = RechargeListAdapter(R.layout.recharge_list_item_layout)
        adapter.animationEnable = false
        rvRecharge.layoutManager = LinearLayoutManager(CommonUtils.getApp())

        adapter.setList(recharge)
        rvRecharge.adapter = adapter

        // A click always stores the grade, but clicking the already selected position returns
        // early, so no new client secret is requested.
        adapter.setOnItemClickListener(OnItemClickListener { baseQuickAdapter, _, position ->
            val item = baseQuickAdapter.getItem(position)
            if (item is Grade) {
                selectedGrade = item
                if (adapter.selectorPosition == position) { // 选择相同档位时跳过
                    return@OnItemClickListener
                }
                adapter.selectorPosition = position
                adapter.notifyDataSetChanged()

                // 金额有效时设置支付方式并获取支付密钥
                val amount = selectedGrade!!.amount?.toFloat()
                if (amount != null) {
                    payPosition = position
                    tvPay.text = getString(R.string.GooglePay)
                    if (selectedGrade!!.id != null) {
                        // The loading dialog is closed by the StripeType success branch when it
                        // carries data, or by httpFailure.
                        showLoading(getString(R.string.ChoosePayment), this) // 显示加载动画
                        viewModel.getPayClientSecret(selectedGrade!!.id!!)
                    }
                }
            }
        })
    }
}
