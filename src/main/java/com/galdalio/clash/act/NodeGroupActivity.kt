/*
 * Shows the proxy nodes of the current subscription and returns the user's pick to the calling
 * screen. On start it asks NewMainActivity to fetch the subscription, shows a loading dialog and
 * starts a countdown. A broadcast of Intents.ACTION_NODE_LIST ends both, caches the node JSON in
 * MMKV and fills the adapter. If the countdown runs out, it either switches host through
 * switchServer2, rewrites the subscription URL and fetches again, or offers a dialog that restarts
 * the app. Pull-to-refresh instead re-points the stored profile at nowSubUrl through the profile
 * binder.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IRemoteService
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.jakewharton.processphoenix.ProcessPhoenix
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.NodeGroupItem
import com.galdalio.clash.levellog.AppLog
import com.galdalio.clash.remote.Resource
import com.galdalio.clash.view.adapter.NodeGroupAdapter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("PrivatePropertyName")
class NodeGroupActivity: BaseActivity() {

    private lateinit var aiBack: AppCompatImageView
    private lateinit var swipeLayout: SwipeRefreshLayout
    //定义控件
    private lateinit var nodeListRv: RecyclerView
    private lateinit var userTrafficTv:TextView
    private lateinit var changeNodeVM:ChangeNodeVM
    private var broadcastReceiver: BroadcastReceiver? = null

    private var uuid: UUID? = null

    /**
     * Replaced with a freshly parsed list each time the node broadcast arrives, not only cleared.
     */
    private var currentNodes: MutableList<NodeGroupItem> = mutableListOf()

    private var cacheNodeStr: String? = ""
    /**
     * Read from the launching intent in onResume and echoed back in both results, so the caller
     * gets the flag it passed in.
     */
    var isRunning = false

    var nodeListAdapter = NodeGroupAdapter()

    val remote = Resource<IRemoteService>()

    /**
     * Seconds left before timeout; startTimer sets it to 10 during onCreate, before the timer loop
     * first reads it.
     */
    var getNodeTimeOutNum = 5

    /**
     * Subscription URL used for fetching, patching and caching; seeded from NewMainActivity.subUrl
     * and rewritten by changeSubUrl.
     */
    var nowSubUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_node)
        // 创建ViewModel对象
        changeNodeVM = ViewModelProvider(this)[ChangeNodeVM::class.java]
        // Views must be bound first, because the receiver registered in initData writes to
        // swipeLayout and the adapter.
        initView()
        initData()
        AppLog.i("NodeGroupActivity","NodeGroupActivity::节点选择界面")
    }

    /**
     * Reuses the launching intent as result data, so its extras return with code 2, as for a node
     * pick but without "select_node_name".
     */
    override fun onBackPressed() {
        intent.putExtra("vpn_is_runing",isRunning)
        setResult(2,intent)
        super.onBackPressed()
    }
    private fun initData(){

        // Keeps the empty default when NewMainActivity holds no URL.
        NewMainActivity.subUrl?.let {
            nowSubUrl = it
        }

        cacheNodeStr = MMKV.defaultMMKV().decodeString("NODE_All_ITEM_NAME_KEY","")
        val filter = IntentFilter(Intents.ACTION_NODE_LIST)
        val receiver = NodeListBR()
        broadcastReceiver = receiver
        // Registered before doProfile starts the fetch, so an early reply is not lost; not
        // exported, so only this app's broadcasts arrive.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        doProfile()

    }

    @SuppressLint("NotifyDataSetChanged", "SwitchIntDef")
    private fun initView() {
        aiBack=findViewById(R.id.aiBack)
        swipeLayout = findViewById(R.id.swipeLayout)

        nodeListRv=findViewById(R.id.rv_node_list)
        userTrafficTv=findViewById(R.id.node_user_traffic)


        aiBack.setOnClickListener {
            onBackPressed()
        }

        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))

        swipeLayout.setOnRefreshListener {
            swipeLayout.isRefreshing = true
            updateProfile(false)
            swipeLayout.isRefreshing = false
        }

        nodeListRv.layoutManager = LinearLayoutManager(this)
        nodeListRv.adapter = nodeListAdapter
        // The pick is stored under "node_select_name_key", which setNewData reads to highlight the
        // same node next time.
        nodeListAdapter.setListener(object : NodeGroupAdapter.ItemClickListener {
            override fun onItemClick(nodeStr: String, isPosition: Int) {
                MMKV.defaultMMKV().encode("node_select_name_key",nodeStr)
                val intent = Intent()
                intent.putExtra("select_node_name",nodeStr)
                intent.putExtra("vpn_is_runing",isRunning)
                setResult(2,intent)
                finish()
            }
        })
    }

    /**
     * Expects a JSON array whose elements are strings, each holding one serialized NodeGroupItem,
     * so every element is parsed a second time; a two-string array yields two items in order, and
     * empty input returns an empty list without parsing.
     */
    private fun getNodesInfo(nodes: String): MutableList<NodeGroupItem> {
        val nodeList = mutableListOf<NodeGroupItem>()
        if (TextUtils.isEmpty(nodes)){
            return nodeList
        }
        val gson = Gson()
        val jsonArray = JsonParser.parseString(nodes).asJsonArray
        for (i in 0 until jsonArray.size()) {
            val jsonElement = jsonArray[i]
            val gsonItem = gson.fromJson(jsonElement.asString, NodeGroupItem::class.java)
            nodeList.add(gsonItem)
        }
        return nodeList
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only set in initData, so there is nothing to unregister if that never ran.
        broadcastReceiver?.let {
            unregisterReceiver(broadcastReceiver)
        }
    }

    override fun onResume() {
        super.onResume()
        isRunning = intent.getBooleanExtra("vpn_is_runing",false)
    }

    /**
     * Runs on the IO dispatcher, so the caller returns before any binder call is made.
     */
    private fun updateProfile(isDelete: Boolean) {
        try {
            launch(Dispatchers.IO) {
                val profileBinder = NewMainActivity.profileBinder ?: return@launch
                Log.d("queryAll().size ==>"+profileBinder.queryAll().size)
                var profile: Profile? = null
                // Every profile is compared, so when several share the configured name the last
                // one wins.
                profileBinder.queryAll().forEach { it_pf ->
                    val confName = Conf.getClashConfName(applicationContext)
                    Log.d(" it_pf.name ==>"+it_pf.name+", confName==>"+confName)
                    if (confName == it_pf.name) {
                        profile = it_pf
                    }
                }
                // With no name match, the forEach leaves the last profile in queryAll order.
                if (profile == null) {
                    profileBinder.queryAll().forEach { it_pf ->
                        profile = it_pf
                    }
                }

                if (profile == null) {
                    return@launch
                }

                uuid = profile!!.uuid
                // With isDelete the cached node list is cleared and the profile is neither
                // activated nor updated.
                if (isDelete) {
                    MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
                    return@launch
                }
                profileBinder.setActive(profile!!)
                // An empty source or one that differs from nowSubUrl gets patched; a source equal
                // to nowSubUrl skips straight to update. The interval 30 * 60 * 1000 evaluates to
                // 1,800,000, thirty minutes if read as milliseconds.
                if (profile!!.source.isNullOrEmpty()) {
                    // 更新默认配置里的
                    profileBinder.patch(
                        profile!!.uuid,
                        profile!!.name,
                        nowSubUrl,
                        30 * 60 * 1000
                    )
                    val updateStatus: IFetchObserver = IFetchObserver { status: FetchStatus ->
                        Log.d(
                            "updateProfile new updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}"
                        )
                    }

                    // commit applies the patch; its observer only logs progress.
                    profileBinder.commit(profile!!.uuid, updateStatus)
                } else if (profile!!.source == nowSubUrl) {
                } else {
                    profileBinder.patch(
                        profile!!.uuid,
                        profile!!.name,
                        nowSubUrl,
                        30 * 60 * 1000
                    )
                    val updateStatus: IFetchObserver = IFetchObserver { status: FetchStatus ->
                        Log.d(
                            "updateProfile updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}"
                        )
                    }
                    profileBinder.commit(profile!!.uuid, updateStatus)
                }
                // Reached in all three source cases.
                profileBinder.update(profile!!.uuid)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The timer starts before the fetch so a stalled fetch still times out; the fetch result comes
     * back as the ACTION_NODE_LIST broadcast, not as a return value.
     */
    fun doProfile(){
        showLoading("获取节点中,请耐心等待", this@NodeGroupActivity)
        //1、开始倒计时
        startTimer()
        //2、请求全局订阅
        launch(Dispatchers.IO) {
            NewMainActivity.setSub2(nowSubUrl)
        }
    }

    /**
     * Same steps as doProfile; called from the timer after a host switch.
     */
    fun nextDoProfile(){
        showLoading("获取节点中,请耐心等待", this@NodeGroupActivity)
        //1、开始倒计时
        startTimer()
        //2、请求全局订阅
        launch(Dispatchers.IO) {
            NewMainActivity.setSub2(nowSubUrl)
        }

    }

    //替换订阅地址中的域名
    private fun changeSubUrl(startUrl: String,host: String){
        if (startUrl.isNotEmpty() && host.isNotEmpty()) {
            val domainPattern = Regex("https://[^/]+/")
            nowSubUrl = domainPattern.replace(startUrl, "$host/")
            NewMainActivity.subUrl =  nowSubUrl
            MMKV.defaultMMKV().encode("PROFILE_SUB_URL",nowSubUrl)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun setNewData(nodes:MutableList<NodeGroupItem>) {

        // Only the first group's proxies are shown; later groups are ignored and an empty list
        // leaves the adapter unchanged.
        runOnUiThread {
            if(nodes!=null && nodes.isNotEmpty()) {
                val list=nodes[0].proxies
                nodeListAdapter.setDataMethod(list,this@NodeGroupActivity)
                val selectName=MMKV.defaultMMKV().decodeString("node_select_name_key","")
                // If several entries match the stored name the last index wins; with no match
                // selectedPosition is left as it was.
                list?.forEachIndexed { index, s ->
                    if(s==selectName){
                        nodeListAdapter.selectedPosition = index
                    }
                }
                nodeListAdapter.notifyDataSetChanged()
            }
        }
    }
    //超时切换服务器
    private var timerJob: Job? = null
    //开始倒计时
    private fun startTimer() {
        // Trace: iteration 0 sees 10, each pass subtracts one after a one-second delay, so
        // iteration 10 sees 0 about ten seconds in; iterations 11 to 15 see negatives and do
        // nothing.
        getNodeTimeOutNum = 10
        timerJob = launch {
            for (i in 0 .. 15) {
                Log.d("GetNodeTimeOutNum==>"+getNodeTimeOutNum)
                if(getNodeTimeOutNum==0) {
                    hideLoading()
                    // On a successful host switch the stale node cache is dropped and the fetch
                    // restarts on the new host with a fresh countdown.
                    if(switchServer2()){
                        timerJob?.cancel()
                        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
                        saveSubUrl()
                        nextDoProfile()
                    }else {
                        // Without another host the user may close the dialog or clear
                        // "MMKV_KEY_Switch_Finsh_Set" and restart the whole process.
                        val dialog = MaterialDialog(this@NodeGroupActivity)
                        dialog.cornerRadius(null, R.dimen.dp_30)
                        dialog.customView(
                            R.layout.lunxunback_view_layout,
                            null,
                            false,
                            noVerticalPadding = true,
                            horizontalPadding = false
                        )
                        val customLayout = dialog.getCustomView()
                        customLayout.findViewById<TextView>(R.id.tvClose).setOnClickListener {
                            dialog.dismiss()
                        }
                        customLayout.findViewById<TextView>(R.id.tvRenewal).setOnClickListener {
                            //路由请求信息本地记录清理
                            MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
                            //重启应用
                            ProcessPhoenix.triggerRebirth(this@NodeGroupActivity)
                        }
                        dialog.show()
                    }
                }
                getNodeTimeOutNum--
                delay(1000)
            }
        }
    }

    // Host rotation: BaseActivity.switchServer2
    private fun switchToNextHost():Boolean = switchServer2()

    //用当前路由域名替换订阅地址
    private fun saveSubUrl(){
        // changeSubUrl ignores an empty value, so with no stored host nowSubUrl stays unchanged.
        val routerHost = MMKV.defaultMMKV().decodeString("current_host","")
        routerHost?.let {
            changeSubUrl(nowSubUrl,routerHost)
        }
    }

    inner class NodeListBR : BroadcastReceiver() {

        @SuppressLint("NotifyDataSetChanged")
        override fun onReceive(context: Context?, intent: Intent?) {

            // Any broadcast with this action counts as the answer to the pending fetch, including
            // one without nodes.
            if (intent?.action == Intents.ACTION_NODE_LIST) {
                Log.d("NodeGroupActivity ACTION_NODE_LIST")
                hideLoading()
                // The countdown stops before the empty check, so an empty reply ends the loading
                // and timeout but leaves the list as it was.
                timerJob?.cancel()
                val nodeListStr = serStore.nodes
                if (TextUtils.isEmpty(nodeListStr)) return

                //保存本次订阅地址
                MMKV.defaultMMKV().encode("PROFILE_SUB_URL",nowSubUrl)
                //刷新本地缓存数据
                MMKV.defaultMMKV().encode("NODE_All_ITEM_NAME_KEY",nodeListStr)

                    currentNodes.clear()
                    currentNodes = getNodesInfo(nodeListStr)
                    setNewData(currentNodes)

                // Also clears a pull-to-refresh spinner still showing when the list arrives.
                swipeLayout.isRefreshing = false
            }
        }
    }
}
