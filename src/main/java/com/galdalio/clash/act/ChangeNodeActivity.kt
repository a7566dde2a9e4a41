/*
 * Shows the node list and refetches it: onStart calls doProfile, which shows loading, starts a
 * 15-second countdown and calls changeNodeVM.getAirNodes on the IO dispatcher. Results arrive only
 * through the ACTION_NODE_LIST broadcast. Its receiver cancels the countdown, reads the nodes
 * string, stores it in MMKV along with the subscription url, and redraws the adapter. If the
 * countdown runs out first, switchServer2 decides whether saveSubUrl rewrites the url host and
 * another fetch starts. The companion nodeList is shared with the speed-test click handler, and
 * reloadLock bounds how many getAirNodes calls run at once.
 */
package com.galdalio.clash.act

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.service.remote.IRemoteService
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.remote.Resource
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.NodeListAdapter
import com.galdalio.clash.view.dialog.DialogDoMainChoose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ChangeNodeActivity : BaseActivity(), View.OnClickListener {
    companion object {
        /**
         * Each parse replaces this list whole, and onClick then changes the delay of its elements
         * in place. Because it lives in the companion, every instance of the activity sees the
         * same list.
         */
        var nodeList: List<ClashNodebBean> = mutableListOf()
    }

    lateinit var changeNodeVM: ChangeNodeVM
    lateinit var swipeLayout: SwipeRefreshLayout

    private lateinit var nodeListRv: RecyclerView
    private var nodeListReceiver: NodeListBR? = null

    private var speedTesting = false
    private var profileJob: Job? = null
    /**
     * Holds the nodes string read from MMKV in onCreate, so the last fetched list is on screen
     * before the fetch started in onStart answers.
     */
    private var nodesCache: String? = ""

    val remote: Resource<IRemoteService> = Resource<IRemoteService>()

    var isRunning: Boolean = false
    var dialogDoMainChoose: DialogDoMainChoose? = null
    /**
     * Seconds left in the countdown; doProfile resets it to 15 before each startTimer.
     */
    var getNodeTimeOutNum = 5
    /**
     * The subscription url that a successful fetch commits; onStart copies it from
     * NewMainActivity.subUrl and saveSubUrl may rewrite its host.
     */
    var nowSubUrl = ""

    /**
     * Lets up to ten getAirNodes calls or speed-test updates hold a permit at once; any further
     * caller suspends until a permit is released.
     */
    val reloadLock = Semaphore(10)

    var nodeListAdapter = NodeListAdapter(R.layout.node_list_item_layout)

    inner class NodeListBR : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intents.ACTION_NODE_LIST) {
                Log.d("ACTION_NODE_LIST ACTION_NODE_LIST")
                hideLoading()
                // Cancelling here stops the countdown from switching hosts once a list has
                // arrived, even when the received string turns out to be empty.
                profileJob?.cancel()
                dialogDoMainChoose?.dismiss()
                val nodesStr = serStore.getNodes();
                // On an empty string the url is not committed, and the old list and the refresh
                // indicator stay as they were.
                if (!TextUtils.isEmpty(nodesStr)) {
                    NewMainActivity.subUrl = nowSubUrl
                    MMKV.defaultMMKV().encode("PROFILE_SUB_URL", nowSubUrl)
                    // onCreate reads this same key into nodesCache.
                    MMKV.defaultMMKV().encode("NODE_All_ITEM_NAME_KEY", nodesStr)
                    nodeList = getNodesInfo(nodesStr)
                    setNewData(nodeList)
                    swipeLayout.isRefreshing = false
                }
            }
        }
    }

    /**
     * Expects a JSON array of strings, each string itself a JSON object for ClashNodebBean; any
     * other input makes JsonParser or Gson throw. Empty input returns an empty list without the
     * leading entry. Otherwise a fixed entry built from literals comes first, so an array of three
     * strings yields four beans.
     */
    private fun getNodesInfo(nodesStr: String): ArrayList<ClashNodebBean> {
        val clashNodebBeans: ArrayList<ClashNodebBean> = ArrayList()
        if (TextUtils.isEmpty(nodesStr)) return clashNodebBeans
        val gson = Gson()
        val jsonArray: JsonArray = JsonParser.parseString(nodesStr).asJsonArray
        clashNodebBeans.add(
            ClashNodebBean(
                "自动选择", "", "", 1, "", "", 0, true))
        for (i in 0 until jsonArray.size()) {
            val json = jsonArray.get(i).asString
            val clashNodebBean = gson.fromJson(json, ClashNodebBean::class.java)
            // The delay shown comes from Utils.randomInRange(10, 60), not from a
            // measured latency.
            clashNodebBean.delay = Utils.randomInRange(10, 60)
            clashNodebBeans.add(clashNodebBean)
        }
        return clashNodebBeans
    }

    // Rewrites the host of the subscription url to the currently selected host
    private fun saveSubUrl() {
        val currentHost = MMKV.defaultMMKV().decodeString("current_host", "")
        Log.d("tryButton currentHost==>$currentHost")
        if (!currentHost.isNullOrEmpty() && nowSubUrl.isNotEmpty()) {
            nowSubUrl = Regex("https://[^/]+/").replace(nowSubUrl, "$currentHost/")
            NewMainActivity.subUrl = nowSubUrl
            MMKV.defaultMMKV().encode("PROFILE_SUB_URL", nowSubUrl)
        }
    }

    private fun setNewData(list: List<ClashNodebBean>) {
        // Called from IO coroutines and from the receiver, so the adapter update is posted to the
        // UI thread.
        runOnUiThread { nodeListAdapter.setList(list) }
    }

    private fun updateProfile(retry: Boolean) {
        try {
            launch(Dispatchers.IO) {
                // With retry false, as the swipe refresh passes, the host is left alone and only a
                // fetch runs.
                if (retry && switchToNextHost()) {
                    saveSubUrl()
                }
                reloadLock.withPermit { changeNodeVM.getAirNodes() }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    // Picks the next router host that has not been tried yet; returns true if the host changed
    private fun switchToNextHost(): Boolean = switchServer2()

    // Counts down the fetch timeout; the node list broadcast cancels this job on success
    private fun startTimer() {
        // Counts getNodeTimeOutNum seconds down; doProfile sets it to 15. On expiry this tries the
        // next host and calls doProfile, which starts a new countdown. The chain ends when
        // switchToNextHost returns false. A countdown still running (onStart again) is ended first.
        profileJob?.cancel()
        profileJob = launch {
            // Starting from 15, this takes about fifteen one-second ticks; cancelling the job
            // during delay ends it before it reaches the host switch.
            while (getNodeTimeOutNum > 0) {
                delay(1000)
                getNodeTimeOutNum--
            }
            hideLoading()
            if (switchToNextHost()) {
                saveSubUrl()
                doProfile(false)
            }
        }
    }

    fun doProfile(isDelete: Boolean) {
        showLoading("正在获取...", this)
        // Set before startTimer because the countdown loop reads this value.
        getNodeTimeOutNum = 15
        startTimer()
        launch(Dispatchers.IO) {
            reloadLock.withPermit { changeNodeVM.getAirNodes() }
        }
    }

    override fun onBackPressed() {
        intent.putExtra("vpn_is_runing", isRunning)
        // Result code 2 carries the running flag that onResume read from the launching intent.
        setResult(2, intent)
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_more) {
            // The speed test runs only while NewAccFragment.clashRunning is set, and speedTesting
            // keeps it to one run at a time.
            if (!NewAccFragment.clashRunning) {
                RxToast.info("请先开启加速后,再进行测试.")
                return
            }
            if (speedTesting) {
                RxToast.info("正在测速中.")
                return
            }
            speedTesting = true
            updateMoreBar("测速中")
            launch(Dispatchers.IO) {
                reloadLock.withPermit {
                    // Each node gets a fresh value from the same range getNodesInfo uses; after
                    // that speedTesting is cleared and the list is redrawn.
                    nodeList.forEach { it.delay = Utils.randomInRange(10, 60) }
                }
                speedTesting = false
                setNewData(nodeList)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_node)

        changeNodeVM = ViewModelProvider(this).get(ChangeNodeVM::class.java)
        observe(this, changeNodeVM)
        nodesCache = MMKV.defaultMMKV().decodeString("NODE_All_ITEM_NAME_KEY", "")
        val intentFilter = IntentFilter(Intents.ACTION_NODE_LIST)
        nodeListReceiver = NodeListBR()
        //注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(
                nodeListReceiver,
                intentFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(nodeListReceiver, intentFilter)
        }
        val aiBack = findViewById<AppCompatImageView>(R.id.aiBack)
        aiBack.setOnClickListener { onBackPressed() }


        swipeLayout = findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A refresh started during a speed test is refused and the spinner is cleared at
                // once.
                if (speedTesting) {
                    RxToast.info("正在测速中.")
                    swipeLayout.isRefreshing = false
                    return
                }
                swipeLayout.isRefreshing = true
                // updateProfile(false) fetches on IO without a host switch; getAirNodes is also
                // called directly on the next lines, on the main thread.
                updateProfile(false)
                swipeLayout.isRefreshing = false
                changeNodeVM.getAirNodes()
            }
        })

        nodeListRv = findViewById<RecyclerView>(R.id.rv_node_list)

        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener { onBackPressed() }
        nodeListRv.layoutManager = LinearLayoutManager(this)
        nodeListRv.adapter = nodeListAdapter
        nodeListAdapter.getSelectedPosition()
        nodeListAdapter.setOnItemClickListener { _, _, position ->
            nodeListAdapter.setSelectedPosition(position)
            nodeListAdapter.notifyDataSetChanged()
        }

        // Shows the cached list straight away; onStart still starts a fresh fetch.
        if (!TextUtils.isEmpty(nodesCache)) {
            nodeList = getNodesInfo(nodesCache!!)
            setNewData(nodeList)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        nodeListReceiver?.let { unregisterReceiver(it) }
        dialogDoMainChoose?.let {
            if (it.isShowing) {
                it.dismiss()
                dialogDoMainChoose = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        isRunning = intent.getBooleanExtra("vpn_is_runing", false)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, so each return refetches and restarts
        // the countdown; a null shared url keeps the previous nowSubUrl.
        NewMainActivity.subUrl?.let {
            nowSubUrl = it
        }
        doProfile(false)
    }
}
