/*
 * Shows the stored router hosts, marks the one saved as current_host, and on a tap stores the
 * tapped host and rewrites the subscription URL to point at it. initView inflates the layout,
 * wires the buttons to the OnTryButtonListener and attaches domainListAdapter through initAdapter.
 * It then loads the router_host string set from the default MMKV store into the adapter through
 * setNewData. State is shared through the MMKV keys current_host and PROFILE_SUB_URL and through
 * the static NewMainActivity.subUrl. setOnTryButtonListener must be called before a button is
 * tapped.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.entity.DomainItemBean
import com.galdalio.clash.view.adapter.DomainListAdapter

class DialogDoMainChoose : RxDialog {
    lateinit var titleView: TextView
        private set

    lateinit var but_try: TextView
        private set

    lateinit var but_cancel: TextView
        private set

    lateinit var domainRecyclerView: RecyclerView
        private set

    /**
     * Kotlin runs this property initializer before any constructor body, so the adapter already
     * exists when initView attaches it.
     */
    var domainListAdapter = DomainListAdapter(R.layout.domain_list_item_layout)

    lateinit var onTryListener: OnTryButtonListener

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        initView()
    }

    constructor(
        context: Context,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context, cancelable, cancelListener) {
        initView()
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Activity) : super(context) {
        initView()
    }

    interface OnTryButtonListener {
        fun tryButton()
        fun cancel()
    }

    constructor(context: Context, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView()
    }

    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        onTryListener = listener
    }

    private fun initView() {
        val mLayoutInflater = LayoutInflater.from(context)
        val view: View = mLayoutInflater.inflate(R.layout.dialog_domain_choose, null)!!
        titleView = view.findViewById(R.id.tv_title)
        but_try = view.findViewById(R.id.but_try)
        but_cancel = view.findViewById(R.id.but_cancel)
        domainRecyclerView = view.findViewById(R.id.domian_list)

        but_try.setOnClickListener { onTryListener.tryButton() }
        but_cancel.setOnClickListener { onTryListener.cancel() }

        // The adapter is attached before the stored hosts are loaded below, so setNewData fills an
        // adapter that the list is already showing.
        initAdapter()

        setContentView(view)
        setCancelable(false) //false手动取消

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Each stored host string becomes one DomainItemBean. If the decode yields null, list
        // stays null and setNewData changes nothing.
        val set: Set<String>? = MMKV.defaultMMKV().decodeStringSet("router_host", setOf())

        var list: MutableList<DomainItemBean>? = null
        set?.let {
            list = it.map { DomainItemBean(it) }.toMutableList()
        }
        setNewData(list)
    }

    /**
     * Replaces the adapter's data and sets selectedPosition to the index whose address equals
     * current_host. If no item matches, selectedPosition keeps its earlier value.
     * notifyDataSetChanged then redraws the whole list.
     */
    private fun setNewData(nodes: MutableList<DomainItemBean>?) {
        if (nodes != null) {
            domainListAdapter.setNewInstance(nodes)

            var currentHost = MMKV.defaultMMKV().decodeString("current_host", "")
            nodes.forEachIndexed { index, domainItemBean ->
                if (domainItemBean.address == currentHost) {
                    domainListAdapter.selectedPosition = index

                }
            }
            domainListAdapter.notifyDataSetChanged()
        }
    }

    private fun initAdapter() {
        domainRecyclerView.layoutManager = LinearLayoutManager(context)
        domainRecyclerView.adapter = domainListAdapter

        domainListAdapter.setOnItemClickListener { adapter, view, position ->
            var item = adapter.getItem(position) as DomainItemBean

            // An item with an empty address changes no stored state, but it still takes part in
            // the selection toggle below.
            if (!TextUtils.isEmpty(item.address)) {
                MMKV.defaultMMKV().encode("current_host", item.address)
                // The subscription URL is rewritten only when one is already set. The result goes
                // both to the static field and to PROFILE_SUB_URL, so the two hold the same value.
                if (!TextUtils.isEmpty(NewMainActivity.subUrl)) {
                    val newSubUrl = changeSubUrl(NewMainActivity.subUrl!!, item.address)
                    NewMainActivity.subUrl = newSubUrl
                    MMKV.defaultMMKV().encode("PROFILE_SUB_URL", newSubUrl)
                }
            }


            // The old selected row is refreshed first, then the selection toggles. With row 2
            // selected, tapping row 5 selects 5, while tapping row 2 again sets -1 and clears the
            // mark, even though current_host stays saved.
            domainListAdapter.notifyItemChanged(domainListAdapter.selectedPosition)
            domainListAdapter.selectedPosition =
                if (domainListAdapter.selectedPosition == position) -1 else position

            domainListAdapter.notifyItemChanged(position)


        }
    }

    private fun changeSubUrl(originalUrl: String, newUrl: String): String {
        // 正则表达式匹配 https:// 开头，直到遇到 / 的部分
        val pattern = Regex("https://[^/]+/")

        // 使用替换进行操作
        return originalUrl.replace(pattern, "$newUrl/")
    }

    interface OnListItemListener {
        fun listItemClick()
    }

}
