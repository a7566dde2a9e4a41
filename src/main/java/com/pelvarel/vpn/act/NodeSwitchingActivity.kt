/*
 * Shows a list of proxy nodes and returns the user's pick to the calling screen. On create it
 * shows the node list cached in MMKV and registers a receiver for node-list broadcasts. On every
 * start it asks the profile manager binder to re-fetch the active profile, showing a loading
 * dialog and running a countdown. When the broadcast arrives, the countdown is cancelled and the
 * fresh list is cached, parsed and shown. If the broadcast never arrives, the countdown rebuilds
 * the profile once and then gives up; tapping a node stores its name and finishes with result code
 * 3.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.act.ChangeNodeVM
import com.galdalio.clash.act.NewMainActivity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvarel.vpn.R
import com.galdalio.clash.base.BaseActivity
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IProfileManager
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.NodeListAdapter
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NodeSwitchingActivity : BaseActivity() {
    private val TAG = "NodeSwitchingActivity"
    private lateinit var changeNodeVM: ChangeNodeVM
    private lateinit var ivBack: AppCompatImageView
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var rvNodeChange: RecyclerView
    private var broadcastReceiver: NodeListBR? = null
    private var timerJob: Job? = null
    /**
     * Countdown value read by startTimer, which resets it to 10 on each start.
     */
    var getNodeTimeOutNum = 5
    /**
     * Set on the first timeout so the profile is rebuilt at most once per activity instance; a
     * second timeout finishes the screen instead.
     */
    var isCreate = false
    /**
     * UUID of the profile picked by the last updateProfile; createProfile deletes this one, and it
     * is not replaced by the UUID of the profile setSub2 creates.
     */
    private var uuid: UUID? = null
    private var testRunning = false
    /**
     * Read from the launching intent in onResume and handed back in both kinds of result.
     */
    var isRunning = false
    var nodeListAdapter = NodeListAdapter(R.layout.node_list_item_layout)

    companion object {
        // Held in the companion, so it is shared by all instances and outlives this activity; each
        // parse replaces it.
        private var currentNodes: List<ClashNodebBean>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.node_switching_layout)
        changeNodeVM = ViewModelProvider(this).get(ChangeNodeVM::class.java)

        initData()
        initView()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the background, so each visit triggers a
        // fresh fetch and a new countdown.
        updateProfile(false)
    }

    private var cacheNodeStr: String? = ""
    private fun initData() {
        // Node JSON cached by the receiver on an earlier fetch; empty on first run.
        cacheNodeStr = MMKV.defaultMMKV().decodeString("NODE_All_ITEM_NAME_KEY", "")
        // 注册广播接收器，用于接收节点列表更新广播
        val filter = IntentFilter(Intents.ACTION_NODE_LIST)
        broadcastReceiver = NodeListBR()
        // On Android 14 and later, for apps targeting it, a context-registered receiver must state
        // whether it is exported, so the flag is passed only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(broadcastReceiver, filter)
        }
    }

    private fun initView() {
        val clTitle: ConstraintLayout = findViewById(R.id.clTitle)
        val statusBarHeight = Utils.getStatusBarHeight(this)
        // Moves the title bar down by the status bar height.
        Utils.setLayoutMargins(clTitle, 0, statusBarHeight, 0, 0)
        ivBack = findViewById(R.id.ivBack)
        swipeLayout = findViewById(R.id.swipeLayout)
        rvNodeChange = findViewById(R.id.rvNodeChange)
        initRefreshLayout(swipeLayout)
        ivBack.setOnClickListener {
            onBackPressed()
        }
        initAdapter()

        // Shows the cached list at once, so the screen isn't empty while the fetch started in
        // onStart runs.
        if (!TextUtils.isEmpty(cacheNodeStr)) {
            currentNodes = getNodesInfo(cacheNodeStr!!)
            setNewData(currentNodes)
        }
    }

    /**
     * Expects a JSON array whose elements are themselves JSON strings, each holding one node
     * object, so each element is parsed twice. Empty input gives an empty list with no head row.
     * Malformed JSON or a non-array makes Gson throw. Otherwise the result is one head row plus
     * one row per element; for example, three elements give four rows.
     */
    private fun getNodesInfo(json: String): List<ClashNodebBean> {
        val nodeList = ArrayList<ClashNodebBean>()

        var gson = Gson()
        if (TextUtils.isEmpty(json)) return nodeList
        var jsonElement = JsonParser.parseString(json)
        var jsonArray = jsonElement.asJsonArray
        var jsonStr = ""
        // Head row at index 0, flagged isHead, with no server and a placeholder port of 1.
        nodeList.add(
            ClashNodebBean(
                name = "自动选择",
                type = "",
                server = "",
                port = 1,
                servername = "",
                uuid = "",
                delay = 0,
                isHead = true,
            )
        )
        for (i in 0..jsonArray.size() - 1) {
            jsonStr = jsonArray.get(i).asString
            var node: ClashNodebBean = gson.fromJson(jsonStr, ClashNodebBean::class.java)
            // The shown delay is assigned from Utils.randomInRange(10, 60), not
            // measured.
            node.delay = Utils.randomInRange(10, 60)
            nodeList.add(node)
        }
        return nodeList
    }

    private fun initAdapter() {
        rvNodeChange.layoutManager = LinearLayoutManager(this)
        rvNodeChange.adapter = nodeListAdapter

        nodeListAdapter.getSelectedPosition()
        nodeListAdapter.setOnItemClickListener { adapter, view, position ->
            val data = adapter.getItem(position) as ClashNodebBean
            Log.i("select_node : " + data.name)
            // The name is saved so that setNewData can restore the highlight the next time the
            // list is shown.
            MMKV.defaultMMKV().encode("node_select_name_key", data.name)

            nodeListAdapter.notifyItemChanged(nodeListAdapter.getSelectedPosition())
            // Tapping the highlighted row clears the highlight (-1), and tapping any other row
            // moves it; both the old and the new row are redrawn.
            nodeListAdapter.setSelectedPosition(if (nodeListAdapter.getSelectedPosition() == position) {
                -1
            } else {
                position
            })
            nodeListAdapter.notifyItemChanged(position)

            // Result code 3 is shared with onBackPressed; only this result adds select_node_name.
            launch(Dispatchers.IO) {
                val returnIntent = Intent().apply {
                    putExtra("select_node_name", data.name)
                    putExtra("vpn_is_runing", isRunning)
                }
                setResult(3, returnIntent)
                finish()
            }
        }
    }

    private fun initRefreshLayout(swipeRefreshLayout: SwipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189))

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (testRunning) {
                    RxToast.info("正在测速中.")
                    swipeRefreshLayout.isRefreshing = false
                    return
                }
                android.util.Log.d(TAG, "onRefresh")
                // updateProfile only launches work and returns, so the spinner stops right away;
                // the receiver also stops it when the list arrives.
                swipeRefreshLayout.isRefreshing = true
                updateProfile(false)
                android.util.Log.d(TAG, "onRefresh end")
                swipeRefreshLayout.isRefreshing = false
            }
        })
    }

    override fun onBackPressed() {
        // Writes the flag into the intent that started this activity and returns that same intent,
        // so its incoming extras go back too.
        this.intent.putExtra("vpn_is_runing", isRunning)
        this.setResult(3, this.intent)
        super.onBackPressed()
    }

    private fun updateProfile(isDelete: Boolean) {
        showLoading("正在获取...", this)
        startTimer()

        launch(Dispatchers.IO) {
            // If the binder, a profile or its UUID is missing, the block returns without fetching,
            // and the loading dialog stays until the countdown runs out.
            val pm = NewMainActivity.profileBinder ?: return@launch

            // 最好和上次用的是同一个配置文件
            val profile = pm.queryAll().firstOrNull {
                it.name == Conf.getClashConfName(this@NodeSwitchingActivity)
            } ?: pm.queryAll().lastOrNull()
            if (profile == null) return@launch
            uuid = profile.uuid ?: return@launch
            if (!isDelete) {
                pm.setActive(profile)
                // Short pause between activating and updating; setSub2 and createProfile use the
                // same 500 ms gap.
                delay(500)
                pm.update(uuid!!)
            } else {
                // Delete path: drops the profile and recreates it from the subscription URL.
                pm.delete(uuid!!)
                setSub2(pm, NewMainActivity.subUrl)
            }
        }
    }

    /**
     * Countdown starts at 10 and drops by one per second while it is 5 or more, so the loading
     * dialog is dropped about six seconds in. The first expiry rebuilds the profile and starts the
     * countdown again; a later expiry shows an error and finishes. A new countdown or a node-list
     * broadcast cancels this job.
     */
    private fun startTimer() {
        // Cancelling first keeps one countdown at a time. When called from inside the running
        // countdown, this cancels that caller, which then stops at its next delay.
        timerJob?.cancel()
        getNodeTimeOutNum = 10
        timerJob = launch {
            for (i in 0 until 10) {
                // Trace: ticks 0 to 5 take the value from 10 down to 4, and tick 6 finds 4 and
                // takes the timeout branch.
                if (getNodeTimeOutNum >= 5) {
                    getNodeTimeOutNum--
                } else {
                    hideLoading()
                    if (!isCreate) {
                        isCreate = true
                        showLoading("获取节点超时,正在重新配置...", this@NodeSwitchingActivity)
                        createProfile()
                        startTimer()
                    } else {
                        RxToast.error("获取节点失败...")
                        delay(1000)
                        finish()
                    }
                }
                delay(1000)
            }
        }
    }

    /**
     * Creates a URL profile under the configured name and makes it active. It then points the
     * profile at url with an update interval of 1,800,000 ms (30 minutes) and commits it so the
     * manager fetches it. A null or empty url does nothing.
     */
    suspend fun setSub2(pm: IProfileManager, url: String?) {
        if (TextUtils.isEmpty(url)) return
        val profile = pm.queryAll().firstOrNull {
            it.name == Conf.getClashConfName(this@NodeSwitchingActivity)
        }
        val newUuid = pm.create(
            Profile.Type.Url,
            Conf.getClashConfName(this@NodeSwitchingActivity)
        )

        delay(500)

        // If the new profile can't be found after the pause, the function stops before activating
        // anything.
        val activeProfile = pm.queryByUUID(newUuid) ?: return
        pm.setActive(activeProfile)
        pm.patch(
            uuid = activeProfile.uuid,
            name = activeProfile.name,
            url = url!!,
            interval = 1800000L
        )
        // 主进程更新配置文件时的进度回调
        pm.commit(activeProfile.uuid, IFetchObserver { status ->
            android.util.Log.i(
                Conf.TAG,
                "new updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}"
            )
        })
    }

    /**
     * Called by the first timeout: deletes the profile last picked by updateProfile and recreates
     * it through setSub2. Without a binder or a stored UUID it does nothing, and the next
     * countdown then ends in the error.
     */
    private fun createProfile() {
        launch(Dispatchers.IO) {
            NewMainActivity.profileBinder?.let { pm ->
                uuid?.let {
                    pm.delete(it)
                    delay(500)
                    setSub2(pm, NewMainActivity.subUrl)
                } ?: run{
                    return@launch
                }
            }?: run {
                return@launch
            }
        }
    }

    /**
     * Posts to the UI thread, so it may be called from any thread; null leaves the list unchanged.
     * The adapter gets a mutable copy, and the highlight goes to the index whose name matches the
     * saved selection. If names repeat, the last match wins; if none match, the highlight is left
     * as it was.
     */
    private fun setNewData(nodes: List<ClashNodebBean>?) {
        runOnUiThread {
            if (nodes != null) {
                nodeListAdapter.setNewInstance(nodes.toMutableList())
                var selectedNodeName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
                nodes.forEachIndexed { index, clashNodebBean ->
                    if (clashNodebBean.name == selectedNodeName) {
                        nodeListAdapter.setSelectedPosition(index)
                    }
                }

                nodeListAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initData.
        broadcastReceiver?.let {
            unregisterReceiver(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Defaults to false when the caller passed no flag.
        isRunning = this.intent.getBooleanExtra("vpn_is_runing", false)
    }

    inner class NodeListBR : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Any broadcast with this action ends the wait: the dialog is hidden and the countdown
            // cancelled even if the list turns out empty.
            if (intent?.action == Intents.ACTION_NODE_LIST) {
                hideLoading()

                timerJob?.let {
                    it.cancel()
                }
                val nodes = serStore.nodes
                if (TextUtils.isEmpty(nodes)) return

                // Cached for initData to show on the next visit.
                MMKV.defaultMMKV().encode("NODE_All_ITEM_NAME_KEY", nodes)

                currentNodes = getNodesInfo(nodes)

                setNewData(currentNodes)
                swipeLayout.isRefreshing = false
            }
        }
    }
}
